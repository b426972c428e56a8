/*
 * Drives the admission endpoints through MockMvc and calls the admission and payment services
 * directly, then checks the results in the database, Redis, RabbitMQ and RocketMQ. Each test seeds
 * a fresh random tenant with three outpatient types, and every request carries that tenant plus a
 * user id and name in headers. Helpers post registration JSON, pay a fee through orderCharge and
 * then firstPayment, and read rows back by outpatient number. visits() builds the four-visit
 * scenario shared by the list, revenue, workload and export tests. The payment switch at sdkUrl is
 * turned on by pay and turned off after each test.
 */
package com.eltavel.outpatient.web.mvc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.hutool.http.HttpRequest;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.web.mvc.utils.RabbitMqUtils;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.service.AdmissionService;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.impl.AdmissionServiceImpl;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 每个测试用自己的租户（随机），门诊类别 1 普通门诊 10 元、2 专家门诊 20 元、3 免费门诊 0 元；
 * 替身 stubs/data.json 的医生：1 张明（1 内科），2 李华（2 外科）
 */
@SpringBootTest
@AutoConfigureMockMvc
class AdmissionControllerTest {

    /**
     * JIA, YI and BING are the card numbers of the three test patients. visit derives sex from the
     * parity of the 17th character: JIA has '3', which is odd, so sex "1"; YI has '6', so "2";
     * BING has '9', so "1".
     */
    private static final String JIA = "36010219900101123X";

    private static final String YI = "360102198505054562";

    private static final String BING = "360102197009097892";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private AdmissionService admissionService;

    @Autowired
    private OutPayService outPayService;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private RedisUtil redisUtil;

    /**
     * This is the base URL of the external service that the payment switch and the /wechat/query
     * check are sent to.
     */
    @Value("${remote-services.sdk-url}")
    private String sdkUrl;

    /**
     * The raw pull consumer in rocketMessageWith connects to this name server.
     */
    @Value("${rocketmq.name-server}")
    private String nameServer;

    /**
     * Each test sets this value. Because every request header reads it, reassigning it mid-test
     * changes which tenant the caller claims to be.
     */
    private int tenant;

    /**
     * JUnit creates a new instance for each test method, so this date is taken once per test. It
     * builds the Redis wait-number key and the revenue and workload date ranges.
     */
    private final String today = LocalDate.now().toString();

    @BeforeEach
    void tenant() {
        // The range is 100000 to 800099999. A random tenant keeps one test's rows apart from other
        // tests and earlier runs, because every query and count filters by tenant.
        tenant = 100000 + new Random().nextInt(800000000);
        // These fees underlie every amount asserted below: type 1 costs 10.00, type 2 costs 20.00
        // and type 3 is free.
        jdbcTemplate.update("INSERT INTO out_outpatient_type (tenant_id, outpatient_type, outpatient_type_name, reg_fee) VALUES"
                + " (?, '1', '普通门诊', 10.00), (?, '2', '专家门诊', 20.00), (?, '3', '免费门诊', 0.00)", tenant, tenant, tenant);
    }

    @AfterEach
    void stopPaying() {
        // Switching payments off after each test keeps a switch set by pay() from carrying into
        // the next test.
        control(false);
    }

    private void control(boolean pay) {
        // Sends a body such as {"pay":true}. Closing the response releases the connection.
        HttpRequest.post(sdkUrl + "/__control/pay").body("{\"pay\":" + pay + "}").execute().close();
    }

    private ResultActions call(MockHttpServletRequestBuilder request, int userId, String body) throws Exception {
        // Every request, including GETs with an empty body, is sent as JSON with the tenant, user
        // id and user name headers. The user name is sent percent-encoded; the update_name check
        // in visitIsReadUpdatedAndDeleted reads it back as stored.
        return mockMvc.perform(request.contentType(MediaType.APPLICATION_JSON).header("tenantId", String.valueOf(tenant))
                .header("userId", String.valueOf(userId)).header("userName", "%E6%94%B6%E8%B4%B9%E5%91%98").content(body));
    }

    private ResultActions call(String path, String body) throws Exception {
        // Posts under /admission/ as user 9. That id is the create_id asserted in
        // quickTreatementReceivesAtOnce and the operator id used in pay.
        return call(post("/admission/" + path), 9, body);
    }

    private JSONObject body(ResultActions result) throws Exception {
        // Decoding as UTF-8 explicitly keeps the Chinese messages and names comparable with the
        // expected strings.
        return JSON.parseObject(result.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private String visit(String path, String name, String cardNo, int doctorId, String type, String source) throws Exception {
        // The department id equals the doctor id, and the names follow it: 1 gives 内科 and 张明, 2
        // gives 外科 and 李华. Visits created with source "1" are the ones later refused with the
        // online-order messages. The method returns data.outpatientNo from the response.
        return body(call(path, "{\"name\":\"" + name + "\",\"sex\":\"" + (cardNo.charAt(16) % 2 == 1 ? 1 : 2) + "\",\"age\":40,"
                + "\"phone\":\"13800001111\",\"cardType\":\"1\",\"cardNo\":\"" + cardNo + "\",\"deptId\":" + doctorId + ",\"deptName\":\""
                + (doctorId == 1 ? "内科" : "外科") + "\",\"doctorId\":" + doctorId + ",\"doctorName\":\"" + (doctorId == 1 ? "张明" : "李华")
                + "\",\"outpatientType\":\"" + type + "\",\"medicalType\":\"0\",\"source\":\"" + source + "\",\"isPrintReg\":\"1\"}"))
                .getJSONObject("data").getString("outpatientNo");
    }

    private String register(String name, String cardNo, int doctorId, String type) throws Exception {
        // Every register call uses source "2", so these visits can be received and cancelled at
        // the counter.
        return visit("registration", name, cardNo, doctorId, type, "2");
    }

    private String receive(String outpatientNo) throws Exception {
        // The data field of this response is a plain status message such as 接诊完成, 已经接诊 or 已归档, not
        // an object.
        return body(call("v1/directReception", "{\"outpatientNo\":\"" + outpatientNo + "\"}")).getString("data");
    }

    private Map<String, Object> admission(String outpatientNo) {
        // queryForMap requires exactly one row and throws otherwise. For that reason the tests
        // check deleted visits with COUNT(*) instead of calling this helper.
        return jdbcTemplate.queryForMap("SELECT * FROM out_admission WHERE outpatient_no = ?", outpatientNo);
    }

    private Map<String, Object> order(String outpatientNo) {
        return jdbcTemplate.queryForMap("SELECT * FROM out_order WHERE outpatient_no = ?", outpatientNo);
    }

    private Object waitNo(int doctorId) {
        // The key is WAIT_NO_PREX, then today's date, then "|" and the doctor id. The tests
        // compare the value under it with the wait_no of the doctor's latest admission.
        return redisUtil.get(AdmissionServiceImpl.WAIT_NO_PREX + today + "|" + doctorId);
    }

    private AdmissionEntity entity(String outpatientNo) {
        AdmissionEntity entity = new AdmissionEntity();
        // Only the id is filled in, and the cancel methods receive nothing else.
        entity.setId((Integer) admission(outpatientNo).get("id"));
        return entity;
    }

    /**
     * 挂号费经收费、微信支付（替身开为已支付）
     */
    private String pay(String outpatientNo, String operatorSource) {
        control(true);
        Map<String, Object> order = order(outpatientNo);
        // The fee comes from the order's total_amount, for example 10.00 for a type 1 visit. It is
        // used as both the paid and the total amount, so the order is paid in full.
        BigDecimal fee = (BigDecimal) order.get("total_amount");
        FeeBillCreationDto bill = new FeeBillCreationDto();
        bill.setTenantId(tenant);
        bill.setOutpatientNo(outpatientNo);
        bill.setOrderNoList(Collections.singletonList((String) order.get("order_no")));
        bill.setAmount(fee);
        bill.setTotalAmount(fee);
        bill.setSettlementMethod(1);
        bill.setOperatorSource(operatorSource);
        // orderCharge must run first, because it creates the pay order for the single order and
        // returns the payOrderNo that firstPayment then pays.
        String payOrderNo = outPayService.orderCharge(bill).getData().getPayOrderNo();
        PayDto payDto = new PayDto();
        payDto.setTenantId(tenant);
        payDto.setPayOrderNo(payOrderNo);
        payDto.setAmount(fee);
        payDto.setTotalAmount(fee);
        payDto.setPaymentMethod(1);
        payDto.setOperatorSource(operatorSource);
        payDto.setOperatorId(9);
        payDto.setOperatorName("收费员");
        // The payment status moves from 10 after registration to 20 once paid; a refund later sets
        // it to 30.
        assertEquals(20, outPayService.firstPayment(payDto).getData().getPaymentStatus());
        return payOrderNo;
    }

    private List<Map<Integer, Object>> excel(ResultActions result, int headRows) throws Exception {
        byte[] bytes = result.andReturn().getResponse().getContentAsByteArray();
        // headRowNumber(n) skips the first n rows. Each remaining row maps a column index to its
        // cell, and the assertions compare these cells as strings.
        return EasyExcel.read(new ByteArrayInputStream(bytes)).sheet().headRowNumber(headRows).doReadSync();
    }

    /**
     * 就诊：甲 挂张明普通号已付并接诊、乙 张明专家号快速接诊已付、甲 再挂李华普通号接诊后归档（复诊，有诊断）、丙 挂李华普通号候诊
     */
    private String[] visits() throws Exception {
        String jia = register("测试甲", JIA, 1, "1");
        // Only the visits of 测试甲 with 张明 and of 测试乙 are paid, so the fee totals below come to 10
        // plus 20, which is 30.
        pay(jia, "2");
        receive(jia);
        String yi = visit("quickTreatement", "测试乙", YI, 1, "2", "2");
        pay(yi, "2");
        // The sleep puts more than a second between the first two visits and the rest. The list
        // tests expect the later visits, jiaAgain and bing, to come first.
        Thread.sleep(1100);
        String jiaAgain = register("测试甲", JIA, 2, "1");
        // jiaAgain is received without payment, so 李华's revenue stays at 0.
        receive(jiaAgain);
        call("v1/archiving", "{\"outpatientNo\":\"" + jiaAgain + "\"}");
        // The diagnosis is written straight into the table. It is the value later read by
        // selectAllList, exportNewPatientInfo and exportPatientHistoryDiag.
        jdbcTemplate.update("INSERT INTO out_medical_record_diagnosis (tenant_id, outpatient_no, diagnosis) VALUES (?, ?, '急性上呼吸道感染')",
                tenant, jiaAgain);
        String bing = register("测试丙", BING, 2, "1");
        return new String[]{jia, yi, jiaAgain, bing};
    }

    @Test
    void registrationSavesFeeOrderAndSendsMessages() throws Exception {
        long start = System.currentTimeMillis();
        // The queue count is taken before registering, so the test looks for growth instead of an
        // absolute number, since the queue may already hold messages.
        int queued = amqpAdmin.getQueueInfo(RabbitMqUtils.OUTPATIENT_ARCHIVING_TIMEOUT_QUEUE).getMessageCount();
        call(get("/admission/queryRegFee?outpatientType=2"), 9, "")
                .andExpect(jsonPath("$.data.outpatientTypeName").value("专家门诊")).andExpect(jsonPath("$.data.regFee").value(20.0));

        String no = register("测试甲", JIA, 1, "1");
        Map<String, Object> admission = admission(no);
        Map<String, Object> order = order(no);
        assertEquals(1, admission.get("status"));
        assertEquals("张明", admission.get("doctor_name"));
        assertEquals("内科", admission.get("dept_name"));
        assertEquals(order.get("order_no"), admission.get("order_no"));
        assertNotNull(admission.get("reg_time"));
        assertEquals(admission.get("reg_time"), order.get("reg_time"));
        assertEquals("10", order.get("order_type"));
        assertEquals(10, order.get("payment_status"));
        assertEquals(0, new BigDecimal("10.00").compareTo((BigDecimal) order.get("total_amount")));
        assertEquals(admission.get("wait_no").toString(), waitNo(1).toString());

        // Polls up to 50 times, 100 ms apart, which gives about 5 seconds for the timeout message
        // to arrive.
        for (int i = 0; i < 50 && amqpAdmin.getQueueInfo(RabbitMqUtils.OUTPATIENT_ARCHIVING_TIMEOUT_QUEUE).getMessageCount() <= queued; i++) {
            Thread.sleep(100);
        }
        assertTrue(amqpAdmin.getQueueInfo(RabbitMqUtils.OUTPATIENT_ARCHIVING_TIMEOUT_QUEUE).getMessageCount() > queued);
        assertTrue(rocketMessageWith("rocketMQ-out-admissionTopic", no, start));

        call(get("/admission/v1/regFormData?admIdOrOutpatientNo=" + no), 9, "")
                .andExpect(jsonPath("$.data.regFee").value(10.0)).andExpect(jsonPath("$.data.paymentStatus").isEmpty());
        String payOrderNo = pay(no, "2");
        call(get("/admission/v1/regFormData?admIdOrOutpatientNo=" + admission.get("id")), 9, "")
                .andExpect(jsonPath("$.data.outpatientNo").value(no))
                .andExpect(jsonPath("$.data.payOrderNo").value(payOrderNo))
                .andExpect(jsonPath("$.data.paymentStatus").value(20))
                .andExpect(jsonPath("$.data.checkerName").value("收费员"))
                .andExpect(jsonPath("$.data.regFeeTotal").value(10.0));
    }

    /**
     * 门诊消息到达 broker：从开始时刻起各队列里找含门诊号的消息
     */
    private boolean rocketMessageWith(String topic, String text, long since) throws Exception {
        // The consumer group is named after the tenant.
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("admission-test-" + tenant);
        consumer.setNamesrvAddr(nameServer);
        consumer.start();
        try {
            for (int i = 0; i < 50; i++) {
                for (MessageQueue queue : consumer.fetchSubscribeMessageQueues(topic)) {
                    // The search starts one second before the test began, so messages stored right
                    // at the start are still covered. Each queue is then read in batches of 32 up
                    // to its max offset.
                    long offset = consumer.searchOffset(queue, since - 1000);
                    while (offset < consumer.maxOffset(queue)) {
                        PullResult result = consumer.pull(queue, "*", offset, 32);
                        // getMsgFoundList can be null when a pull finds nothing, so null is
                        // treated as an empty batch.
                        for (MessageExt message : result.getMsgFoundList() == null ? Collections.<MessageExt>emptyList() : result.getMsgFoundList()) {
                            if (new String(message.getBody(), StandardCharsets.UTF_8).contains(text)) {
                                return true;
                            }
                        }
                        offset = result.getNextBeginOffset();
                    }
                }
                // The outer loop rescans every queue up to 50 times, 100 ms apart, because the
                // message may reach the broker after registration returns.
                Thread.sleep(100);
            }
            return false;
        } finally {
            // The consumer is shut down on every exit path, including an early true and any
            // exception.
            consumer.shutdown();
        }
    }

    @Test
    void registrationAndHistoryKeepToTheCallersTenant() throws Exception {
        int mine = tenant;
        // Calling tenant() again seeds a second tenant and switches the headers to it. The visit
        // made next belongs to that tenant and must not appear in the caller's history, whose
        // total is 1.
        tenant();
        int other = tenant;
        receive(register("测试乙", YI, 1, "1"));
        tenant = mine;
        String no = register("测试甲", JIA, 1, "1");
        receive(no);
        call("queryHistoryAdmissionPatient", "{\"current\":1,\"size\":10}").andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.records[0].outpatientNo").value(no));

        // The body names the other tenant, but the assertion expects the row to carry the header
        // tenant.
        String body = "{\"tenantId\":" + other + ",\"name\":\"测试丙\",\"sex\":\"1\",\"cardNo\":\"" + BING
                + "\",\"deptId\":2,\"doctorId\":2,\"outpatientType\":\"1\"}";
        assertEquals(mine, admission(body(call("registration", body)).getJSONObject("data").getString("outpatientNo")).get("tenant_id"));
    }

    @Test
    void wrongIdentityIsRefused() throws Exception {
        register("测试甲", JIA, 1, "1");
        // The card was first registered under 测试甲, so a different name with the same card is
        // refused.
        call("registration", "{\"name\":\"测试丁\",\"cardNo\":\"" + JIA + "\",\"deptId\":1,\"doctorId\":1,\"outpatientType\":\"1\"}")
                .andExpect(jsonPath("$.msg").value("患者姓名和身份证号码不匹配！"));
        // This card number differs from YI only in its last character and is refused as incorrect.
        call("quickTreatement", "{\"name\":\"测试丁\",\"cardNo\":\"360102199001011231\",\"deptId\":1,\"doctorId\":1,\"outpatientType\":\"1\"}")
                .andExpect(jsonPath("$.msg").value("患者身份证号码不正确，请核对！"));
        // A count of 1 shows that neither refused request stored a row.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE tenant_id = ?", Integer.class, tenant));
    }

    @Test
    void quickTreatementReceivesAtOnce() throws Exception {
        String no = visit("quickTreatement", "测试乙", YI, 2, "2", "2");
        Map<String, Object> admission = admission(no);
        // A quick visit is received at once, with status 2 and a visit time. It is charged the
        // type 2 fee of 20.00.
        assertEquals(2, admission.get("status"));
        assertNotNull(admission.get("visit_time"));
        assertEquals(9, admission.get("create_id"));
        assertEquals(0, new BigDecimal("20.00").compareTo((BigDecimal) order(no).get("total_amount")));
        assertEquals(admission.get("order_no"), order(no).get("order_no"));
        assertEquals(admission.get("wait_no").toString(), waitNo(2).toString());
    }

    @Test
    void receptionAndArchivingMoveTheVisitOn() throws Exception {
        String no = register("测试甲", JIA, 1, "1");
        // The status goes from 1 to 2 on reception and to 3 on archiving. Receiving again reports
        // the current state instead of failing, and a second archive is refused.
        assertEquals("接诊完成", receive(no));
        assertEquals(2, admission(no).get("status"));
        assertNotNull(admission(no).get("visit_time"));
        assertEquals("已经接诊", receive(no));
        String archive = "{\"outpatientNo\":\"" + no + "\"}";
        call("v1/archiving", archive).andExpect(jsonPath("$.data").value("归档完成!"));
        assertEquals(3, admission(no).get("status"));
        call("v1/archiving", archive).andExpect(jsonPath("$.msg").value("已归档不允许操作！"));
        assertEquals("已归档", receive(no));

        String online = visit("registration", "测试乙", YI, 1, "1", "1");
        // A visit created with source "1" is refused at the counter and stays at status 1.
        call("v1/directReception", "{\"outpatientNo\":\"" + online + "\"}")
                .andExpect(jsonPath("$.msg").value("此挂号单为线上单,暂时不能在线下接诊,请勿操作!"));
        call("v1/archiving", "{}").andExpect(jsonPath("$.msg").value("门诊号不能为空"));
        // Archiving by today's date returns null here, and the waiting online visit remains
        // unarchived.
        assertNull(admissionService.archivingByDate(new Date()));
        assertEquals(1, admission(online).get("status"));
    }

    @Test
    void visitIsReadUpdatedAndDeleted() throws Exception {
        String no = register("测试甲", JIA, 1, "1");
        Integer id = (Integer) admission(no).get("id");
        call(get("/admission/queryById?id=" + id), 9, "").andExpect(jsonPath("$.data.outpatientNo").value(no))
                .andExpect(jsonPath("$.data.patientEntity.cardNo").value(JIA));
        call(get("/admission/queryByOutpatientNo?outpatientNo=" + no), 9, "").andExpect(jsonPath("$.data.id").value(id))
                .andExpect(jsonPath("$.data.patientEntity.name").value("测试甲"));

        // Updates must carry id, tenantId and outpatientType. The remark is saved and update_name
        // is taken from the header.
        String update = "{\"id\":" + id + ",\"tenantId\":" + tenant + ",\"outpatientType\":\"1\"";
        call("updateById", update + ",\"remark\":\"改约下午\"}").andExpect(jsonPath("$.code").value("200"));
        assertEquals("改约下午", admission(no).get("remark"));
        assertEquals("收费员", admission(no).get("update_name"));
        // Setting status 4 on the 10-yuan type 1 visit is refused even though it is unpaid, and
        // its status stays 1.
        call("updateById", update + ",\"status\":4}").andExpect(jsonPath("$.msg").value("操作失败，请先退款！"));
        assertEquals(1, admission(no).get("status"));

        String free = register("测试乙", YI, 1, "3");
        Integer freeId = (Integer) admission(free).get("id");
        // The same change on a free type 3 visit is accepted and stamps cancel_time.
        call("updateById", "{\"id\":" + freeId + ",\"tenantId\":" + tenant + ",\"outpatientType\":\"3\",\"status\":4}")
                .andExpect(jsonPath("$.code").value("200"));
        assertEquals(4, admission(free).get("status"));
        assertNotNull(admission(free).get("cancel_time"));

        // Deleting removes both the admission and its order. Repeating the delete with the same id
        // is refused.
        call(get("/admission/deleteById?id=" + id), 9, "").andExpect(jsonPath("$.code").value("200"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE id = ?", Integer.class, id));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_order WHERE outpatient_no = ?", Integer.class, no));
        call(get("/admission/deleteById?id=" + id), 9, "").andExpect(jsonPath("$.msg").value("操作失败，请检查参数！"));
    }

    @Test
    void listsFindTheVisits() throws Exception {
        String[] no = visits();
        // The four visits belong to this tenant only, and the newest, bing, comes first.
        call("queryAdmission", "{\"current\":1,\"size\":10}").andExpect(jsonPath("$.data.total").value(4))
                .andExpect(jsonPath("$.data.records[0].outpatientNo").value(no[3]));
        // Only jiaAgain is archived. Its sex "1", taken from JIA's odd 17th character, is shown as
        // 男.
        call("queryAdmission", "{\"status\":3}").andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.records[0].sex").value("男"));
        // Doctor 1 has the visits of jia and yi, and yi was received at once, so its status is 2.
        call("queryAdmissionPatient", "{\"doctorId\":1}").andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[?(@.outpatientNo == '" + no[1] + "')].status").value(2));
        Object patientId = admission(no[0]).get("patient_id");
        // The patient of jia has two visits, listed with the newer jiaAgain first.
        call("queryHistoryAdmissionPatient", "{\"patientId\":" + patientId + "}").andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.records[0].outpatientNo").value(no[2]));
        // Only bing is still waiting, so one row for 李华 is listed, with a count of 1.
        call("selectReadyVisitList", "{}").andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].doctorName").value("李华")).andExpect(jsonPath("$[0].readyVisitCount").value(1));
        // Three of the four visits are counted, two per page. The patient name comes back masked,
        // and the diagnosis is the one inserted in visits().
        call("selectAllList", "{\"current\":1,\"size\":2}").andExpect(jsonPath("$.data.total").value(3))
                .andExpect(jsonPath("$.data.records.length()").value(2))
                .andExpect(jsonPath("$.data.records[0].outpatientNo").value(no[2]))
                .andExpect(jsonPath("$.data.records[0].patientName").value("测*甲"))
                .andExpect(jsonPath("$.data.records[0].diagNosis").value("急性上呼吸道感染"));
        // Only jiaAgain, the second visit of the same card, has first-visit flag 2. Sent as user
        // 8, the flag 1 query finds two visits.
        call("selectOutVisitRecordList", "{\"firstVisitFlag\":\"2\"}").andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.records[0].outpatientNo").value(no[2]))
                .andExpect(jsonPath("$.data.records[0].firstVisitFlagLabel").value("复诊"));
        call(post("/admission/selectOutVisitRecordList"), 8, "{\"firstVisitFlag\":\"1\"}").andExpect(jsonPath("$.data.total").value(2));
    }

    @Test
    void revenueCountsPaidFees() throws Exception {
        visits();
        String period = "\"startDate\":\"" + today + "\",\"endDate\":\"" + today + "\"}";
        // 张明 has two paid visits, 10 plus 20, which is 30. 李华 shows one visit and 0, since
        // jiaAgain was not paid. Query type 2 groups the same figures by department.
        call("selectRevenueList", "{\"queryType\":\"1\"," + period).andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].name").value("张明")).andExpect(jsonPath("$.data[0].visitCount").value(2))
                .andExpect(jsonPath("$.data[0].outpatVisitTotalAmount").value(30.0))
                .andExpect(jsonPath("$.data[0].totalAmount").value(30.0))
                .andExpect(jsonPath("$.data[1].name").value("李华")).andExpect(jsonPath("$.data[1].visitCount").value(1))
                .andExpect(jsonPath("$.data[1].totalAmount").value(0.0));
        call("selectRevenueList", "{\"queryType\":\"2\"," + period).andExpect(jsonPath("$.data[0].name").value("内科"))
                .andExpect(jsonPath("$.data[1].name").value("外科"));
        call("getYearTotalRevenue", "").andExpect(jsonPath("$.data").value(30.0));

        // With no head rows skipped, the 5 rows are the title, the header, one row per doctor and
        // the total. The total row gives 3 visits and 30 in column 5.
        List<Map<Integer, Object>> rows = excel(call("exportRevenue", "{\"queryType\":\"1\"," + period), 0);
        assertEquals(5, rows.size());
        assertEquals(today + " 至 " + today + " 医生收入明细", rows.get(0).get(5));
        assertEquals("医生姓名", rows.get(1).get(0));
        assertEquals("张明", rows.get(2).get(0));
        assertEquals("2", rows.get(2).get(1));
        assertEquals("30", rows.get(2).get(2));
        assertEquals("李华", rows.get(3).get(0));
        assertEquals("总计", rows.get(4).get(0));
        assertEquals("3", rows.get(4).get(1));
        assertEquals("30", rows.get(4).get(5));
    }

    @Test
    void workloadCountsTheDoctorsVisits() throws Exception {
        visits();
        String period = "{\"startDate\":\"" + today + "\",\"endDate\":\"" + today + "\"}";
        // The userId header picks whose workload is returned: user 1 gets two first visits
        // totalling 30. The export as user 2 gives one row, with 1, 0 and 1 in columns 2 to 4.
        call(post("/admission/selectOutpatientWorkload"), 1, period).andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].visitDate").value(today)).andExpect(jsonPath("$.data[0].visitCount").value(2))
                .andExpect(jsonPath("$.data[0].firstVisitCount").value(2)).andExpect(jsonPath("$.data[0].totalAmount").value(30.0));
        List<Map<Integer, Object>> rows = excel(call(post("/admission/exportOutpatientWorkload"), 2, period), 1);
        assertEquals(1, rows.size());
        assertEquals("李华", rows.get(0).get(1));
        assertEquals("1", rows.get(0).get(2));
        assertEquals("0", rows.get(0).get(3));
        assertEquals("1", rows.get(0).get(4));
    }

    @Test
    void exportsHoldTheVisits() throws Exception {
        String[] no = visits();
        // The visit-count export has one row per doctor. Column 2 holds 张明's 2 visits, and the
        // second row is for 外科.
        List<Map<Integer, Object>> counts = excel(call("exportOutVisitCount", "{}"), 1);
        assertEquals(2, counts.size());
        assertEquals("张明", counts.get(0).get(1));
        assertEquals("2", counts.get(0).get(2));
        assertEquals("外科", counts.get(1).get(0));
        assertEquals("1", counts.get(1).get(4));

        // Three patient rows are exported. The first is 测试甲's return visit with its diagnosis, and
        // the third is a first visit.
        List<Map<Integer, Object>> patients = excel(call("exportNewPatientInfo", "{}"), 1);
        assertEquals(3, patients.size());
        assertEquals("测试甲", patients.get(0).get(2));
        assertEquals("复诊", patients.get(0).get(5));
        assertEquals("急性上呼吸道感染", patients.get(0).get(6));
        assertEquals("初诊", patients.get(2).get(5));

        // Filtering by JIA's card gives that patient's two visits, with the newer one, jiaAgain,
        // first.
        List<Map<Integer, Object>> diagnoses = excel(call("exportPatientHistoryDiag", "{\"cardNo\":\"" + JIA + "\"}"), 1);
        assertEquals(2, diagnoses.size());
        assertEquals(no[2], diagnoses.get(0).get(1));
        assertEquals("外科", diagnoses.get(0).get(6));
        assertEquals("急性上呼吸道感染", diagnoses.get(0).get(8));
        assertEquals(no[0], diagnoses.get(1).get(1));
    }

    @Test
    void cancellingDeletesUnpaidAndRefundsPaidRegistrations() throws Exception {
        String unpaid = register("测试甲", JIA, 1, "1");
        String orderNo = (String) order(unpaid).get("order_no");
        assertEquals(1, admissionService.cancelRegistration(entity(unpaid)));
        // Cancelling an unpaid visit sets its order status to 0 and deletes the admission row. The
        // free visit below is deleted the same way.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT status FROM out_order WHERE order_no = ?", Integer.class, orderNo));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE outpatient_no = ?", Integer.class, unpaid));

        String free = register("测试丙", BING, 1, "3");
        assertEquals(1, admissionService.cancelRegistration(entity(free)));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE outpatient_no = ?", Integer.class, free));

        String paid = visit("registration", "测试乙", YI, 1, "1", "1");
        String payOrderNo = pay(paid, "1");
        // Cancelling a paid visit refunds it instead. The admission gets status 6, the order and
        // the payment get payment status 30, and refund_amount becomes 10.00.
        assertEquals(1, admissionService.cancelRegistration(entity(paid)));
        assertEquals(6, admission(paid).get("status"));
        assertEquals(30, order(paid).get("payment_status"));
        assertEquals(0, new BigDecimal("10.00").compareTo((BigDecimal) order(paid).get("refund_amount")));
        Map<String, Object> payment = jdbcTemplate.queryForMap("SELECT * FROM out_order_payment WHERE pay_order_no = ?", payOrderNo);
        assertEquals(30, payment.get("payment_status"));
        // Queries the external service with the payment's transaction number and expects
        // settleStatus "2" after the refund.
        String refunded = HttpRequest.post(sdkUrl + "/wechat/query").body("{\"orderNo\":\"" + payment.get("payment_transaction_no") + "\"}")
                .execute().body();
        assertEquals("2", JSON.parseObject(refunded).getJSONObject("data").getString("settleStatus"));

        String received = register("测试丙", BING, 1, "1");
        pay(received, "2");
        receive(received);
        // A visit that has already been received cannot be cancelled, and the service throws
        // BusinessException.
        assertEquals("已就诊,退号失败！", assertThrows(BusinessException.class,
                () -> admissionService.cancelRegistration(entity(received))).getMessage());

        String other = register("测试甲", JIA, 2, "1");
        // cancelRegist behaves like cancelRegistration for unpaid and free counter visits, but it
        // refuses visits created with source "1".
        assertEquals(1, admissionService.cancelRegist(entity(other)));
        assertEquals(0, order(other).get("status"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE outpatient_no = ?", Integer.class, other));
        String freeOther = register("测试丙", BING, 2, "3");
        assertEquals(1, admissionService.cancelRegist(entity(freeOther)));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE outpatient_no = ?", Integer.class, freeOther));
        String online = visit("registration", "测试乙", YI, 2, "1", "1");
        assertEquals("此挂号单为线上单，暂时无法在线下操作！", assertThrows(BusinessException.class,
                () -> admissionService.cancelRegist(entity(online))).getMessage());
    }
}
