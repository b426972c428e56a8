/*
 * Drives the internet-hospital endpoints through MockMvc with real database rows. These cover
 * schedule listing with fee lookup, registration followed by cancellation or by charging, patient
 * narratives with their diagnoses, and diagnosis lookup by outpatient number. All requests pass
 * through call, which adds the same tenant, user and user-name headers. Each test gets a fresh
 * suffix from suffix() and draws random dates, doctor ids, session ids and card numbers from
 * RANDOM, so its rows do not collide with rows left by earlier runs. The cancel and charge tests
 * start from register, which returns the created admission.
 */
package com.eltavel.outpatient.web.mvc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.data.repository.PatientMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 门诊类别（db/data.sql）：316678 普通门诊 10 元，316679 专家门诊 20 元；医生、科室取自替身 stubs/data.json
 */
@SpringBootTest
@AutoConfigureMockMvc
class NetHospitalControllerTest {

    /**
     * Unseeded, so dates, ids and card numbers differ from run to run; static because cardNo is
     * static.
     */
    private static final Random RANDOM = new Random();

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PatientMapper patientMapper;

    /**
     * Reset before each test by suffix(); used in schedule codes, record numbers and outpatient
     * numbers.
     */
    private String no;

    @BeforeEach
    void suffix() {
        no = UUID.randomUUID().toString().substring(0, 8);
    }

    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        // The user-name header is sent percent-encoded rather than raw, keeping the header value
        // ASCII.
        return mockMvc.perform(request.header("tenantId", "1").header("userId", "9").header("userName", "%E6%8A%A4%E5%A3%AB"));
    }

    private ResultActions post(String path, String body) throws Exception {
        return call(MockMvcRequestBuilders.post("/netHospital/" + path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private ResultActions get(String path) throws Exception {
        return call(MockMvcRequestBuilders.get("/netHospital/" + path));
    }

    /**
     * 校验位正确的随机身份证号
     */
    private static String cardNo() {
        // Builds the first 17 digits: six fixed digits, a year from 1950 to 1999, a month from 1
        // to 12, a day from 1 to 28 so that every month has it, and a three-digit sequence from
        // 000 to 999.
        String body = String.format("360102%04d%02d%02d%03d", 1950 + RANDOM.nextInt(50), 1 + RANDOM.nextInt(12), 1 + RANDOM.nextInt(28), RANDOM.nextInt(1000));
        // One weight per position of the 17-digit body.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // The weighted sum modulo 11 indexes the check-character string, giving an 18-character
        // number. Remainder 0 gives 1, remainder 2 gives X and remainder 10 gives 2.
        return body + "10X98765432".charAt(sum % 11);
    }

    /**
     * 互联网医院挂号，返回挂号记录
     */
    private JSONObject register(int deptId, int doctorId, String outpatientType) throws Exception {
        // Each call uses a new random card number. The response must have code 200, and its data
        // object, the admission record, is returned so callers can read outpatientNo, id and
        // patientId.
        String response = post("registration", "{\"name\":\"孙八\",\"sex\":\"1\",\"age\":35,\"phone\":\"13900000000\",\"cardType\":\"01\",\"cardNo\":\""
                + cardNo() + "\",\"deptId\":" + deptId + ",\"doctorId\":" + doctorId + ",\"outpatientType\":\"" + outpatientType
                + "\",\"source\":\"3\",\"medicalType\":\"0\"}")
                .andExpect(jsonPath("$.code").value("200")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.parseObject(response).getJSONObject("data");
    }

    @Test
    void schedulesShowTheirFeeOrTheDoctorsRepeatFee() throws Exception {
        // A random day in a far-future year makes it unlikely that schedules from other runs share
        // the date and dept 1 that the query filters on.
        String date = String.format("2090-%02d-%02d", 1 + RANDOM.nextInt(12), 1 + RANDOM.nextInt(28));
        // Doctor id from 900000 to 989999, used both as the second schedule's doctor and as the
        // reservation id of one detail row.
        int doctorId = 900000 + RANDOM.nextInt(90000);
        // Schedule PA has its own outpatient type 316678, while PB has NULL. PB's expected type
        // 316679 and fee 20 can therefore only come from the doctor's repeat_type_code inserted
        // next.
        jdbcTemplate.update("INSERT INTO out_schedule_record (tenant_id, schedule_code, schedule_date, dept_id, dept_name, doctor_id, doctor_name,"
                + " outpatient_type) VALUES (1, ?, ?, 1, '内科', 1, '张明', '316678'), (1, ?, ?, 1, '内科', ?, '李华', NULL)",
                "PA" + no, date, "PB" + no, date, doctorId);
        jdbcTemplate.update("INSERT INTO out_doctor_type (tenant_id, doctor_id, repeat_type_code) VALUES (1, ?, '316679')", doctorId);
        // PA gets a reserved slot at 08:30 and a free slot at 08:00, inserted in that order.
        // Without a reservation id the detail query is expected to list 08:00 first; filtered by
        // doctorId it returns only the 08:30 slot.
        jdbcTemplate.update("INSERT INTO out_schedule_record_detail (tenant_id, schedule_code, start_time, end_time, reservation_id)"
                + " VALUES (1, ?, '08:30', '09:00', ?), (1, ?, '08:00', '08:30', NULL)", "PA" + no, doctorId, "PA" + no);

        // Results are picked out by schedule code with JSONPath filters, since other schedules may
        // exist for the same date and dept.
        post("scheduleRecordQuery", "{\"scheduleDate\":\"" + date + "\",\"deptId\":1}")
                .andExpect(jsonPath("$.data[?(@.scheduleCode=='PA" + no + "')].regFee").value(10.0))
                .andExpect(jsonPath("$.data[?(@.scheduleCode=='PA" + no + "')].outpatientTypeName").value("普通门诊"))
                .andExpect(jsonPath("$.data[?(@.scheduleCode=='PB" + no + "')].outpatientType").value("316679"))
                .andExpect(jsonPath("$.data[?(@.scheduleCode=='PB" + no + "')].outpatientTypeName").value("专家门诊"))
                .andExpect(jsonPath("$.data[?(@.scheduleCode=='PB" + no + "')].regFee").value(20.0));
        get("queryRecordDetail?scheduleCode=PA" + no).andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].startTime").value("08:00"));
        get("queryRecordDetail?scheduleCode=PA" + no + "&reservationId=" + doctorId).andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].startTime").value("08:30"));
    }

    @Test
    void unpaidRegistrationIsCancelled() throws Exception {
        JSONObject admission = register(2, 2, "316679");
        assertEquals("专家门诊", admission.getString("outpatientTypeName"));
        Map<String, Object> order = jdbcTemplate.queryForMap("SELECT * FROM out_order WHERE outpatient_no = ?", admission.getString("outpatientNo"));
        // Joins order_amount, payment_status and source into one string so one assert checks all
        // three: amount 20.00 for type 316679, payment status 10, and source 3 as sent by
        // register.
        assertEquals("20.00/10/3", order.get("order_amount") + "/" + order.get("payment_status") + "/" + order.get("source"));

        // Cancelling the unpaid registration returns 1, deletes the admission row and sets the
        // order status to 0, which the next two queries check.
        post("cancelRegistration", "{\"id\":" + admission.getInteger("id") + "}").andExpect(jsonPath("$.data").value(1));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE id = ?", Integer.class, admission.getInteger("id")));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT status FROM out_order WHERE order_no = ?", Integer.class, order.get("order_no")));
    }

    @Test
    void registrationFeeIsChargedWithTheRightAmount() throws Exception {
        // Type 316678 makes the registration fee 10, the amount every later query and the accepted
        // charge expect.
        JSONObject admission = register(1, 1, "316678");
        String outpatientNo = admission.getString("outpatientNo");
        String orderNo = jdbcTemplate.queryForObject("SELECT order_no FROM out_order WHERE outpatient_no = ?", String.class, outpatientNo);

        // Looks up the same order three ways: by patient, by outpatient number and by order
        // number. Each lookup is expected to show that order or its 10.00 registration-fee item.
        post("queryItemInfo", "{\"patientId\":" + admission.getInteger("patientId") + "}")
                .andExpect(jsonPath("$.data[?(@.outpatientNo=='" + outpatientNo + "')].orderList[0].orderNo").value(orderNo));
        post("queryChargeItem", "{\"outpatientNo\":\"" + outpatientNo + "\"}").andExpect(jsonPath("$.data.orderList[0].totalAmount").value(10.0));
        post("queryChargeItemDetails", "{\"orderNo\":\"" + orderNo + "\"}").andExpect(jsonPath("$.data[0].name").value("挂号费"))
                .andExpect(jsonPath("$.data[0].totalDrugAmount").value(10.0));

        // The body is cut off at totalAmount, so both charges send amount 10 and differ only in
        // the total: 10 matches and is accepted, while 12 does not and is refused.
        String charge = "{\"outpatientNo\":\"" + outpatientNo + "\",\"orderNoList\":[\"" + orderNo + "\"],\"settlementMethod\":1,\"source\":\"3\","
                + "\"operatorSource\":\"3\",\"amount\":10,\"totalAmount\":";
        String payOrderNo = JSON.parseObject(post("orderCharge", charge + "10}").andExpect(jsonPath("$.code").value("200"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getJSONObject("data").getString("payOrderNo");
        // Charging writes the new pay order number back onto the order and creates a payment row
        // with total 10.00 and payment status 10.
        assertEquals(payOrderNo, jdbcTemplate.queryForObject("SELECT pay_order_no FROM out_order WHERE order_no = ?", String.class, orderNo));
        assertEquals("10.00/10", jdbcTemplate.queryForObject("SELECT CONCAT(total_amount, '/', payment_status) FROM out_order_payment"
                + " WHERE pay_order_no = ?", String.class, payOrderNo));
        post("orderCharge", charge + "12}").andExpect(jsonPath("$.msg").value("支付金额不匹配！"));
    }

    @Test
    void narrativesAreWrittenAndDiagnosesRead() throws Exception {
        // 替身的参保人张三（36010000000000000001），备案慢特病高血压
        PatientEntity patient = new PatientEntity();
        // Inserted through the mapper so patient.getId() holds the generated id for the requests
        // below. The card number is fixed rather than taken from cardNo(), because the
        // chronic-disease entry checked later must come back for this patient.
        patient.setTenantId(1);
        patient.setName("张三");
        patient.setCardNo("360102199001011234");
        patient.setMedicalRecordNo("BL" + no);
        patientMapper.insert(patient);
        String outpatientNo = "MZ" + no;
        // Nine-digit session id from 100000000 to 999999999; adding 1 or 2 later stays far below
        // the int limit.
        int session = 100000000 + RANDOM.nextInt(900000000);
        // The first narrative names the outpatient number, so isDiagnosis stays false until a
        // diagnosis row for that number exists.
        post("patientAddNarrative", "{\"patientId\":" + patient.getId() + ",\"sessionId\":" + session + ",\"outpatientNo\":\"" + outpatientNo
                + "\",\"narrative\":\"咳嗽三天\"}").andExpect(jsonPath("$.code").value("200"));
        get("queryNarrativeBySessionId?sessionId=" + session).andExpect(jsonPath("$.data.narrative").value("咳嗽三天"))
                .andExpect(jsonPath("$.data.isDiagnosis").value(false));

        // A diagnosis row for the same outpatient number turns isDiagnosis true for the first
        // session.
        jdbcTemplate.update("INSERT INTO out_medical_record_diagnosis (tenant_id, patient_id, outpatient_no, medical_diagnosis_type, diagnostic_type,"
                + " diagnosis, icd_code) VALUES (1, ?, ?, 1, 2, '急性支气管炎', 'J20.900')", patient.getId(), outpatientNo);
        get("queryNarrativeBySessionId?sessionId=" + session).andExpect(jsonPath("$.data.isDiagnosis").value(true));

        // A second narrative without an outpatient number. queryNarrative is expected to return
        // this latest text while the diagnoses still come from the first visit, and the list holds
        // both narratives with the earlier one at index 1.
        post("patientAddNarrative", "{\"patientId\":" + patient.getId() + ",\"sessionId\":" + (session + 1) + ",\"narrative\":\"复诊，咳嗽好转\"}");
        get("queryNarrative?patientId=" + patient.getId()).andExpect(jsonPath("$.data.narrative").value("复诊，咳嗽好转"))
                .andExpect(jsonPath("$.data.diagnosisList[0].diagnosis").value("急性支气管炎"))
                .andExpect(jsonPath("$.data.medicalChronicList[0].opsp_dise_name").value("高血压"));
        get("queryNarrativeList?patientId=" + patient.getId()).andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[1].narrative").value("咳嗽三天"));

        get("queryNarrative").andExpect(jsonPath("$.msg").value("患者id不能为空!"));
        get("queryNarrativeBySessionId?sessionId=" + (session + 2)).andExpect(jsonPath("$.msg").value("未查询到该会话的患者主述！"));
    }

    @Test
    void diagnosesOfTheHospitalAreReadByOutpatientNo() throws Exception {
        String outpatientNo = "MZ" + no;
        // Two rows share the outpatient number but differ in tenant_id, 1 and 2. With tenant
        // header 1, only the tenant-1 row is expected back, and a request without an outpatient
        // number is refused.
        jdbcTemplate.update("INSERT INTO out_medical_record_diagnosis (tenant_id, patient_id, outpatient_no, medical_diagnosis_type, diagnosis, icd_code)"
                + " VALUES (1, 1, ?, 1, '原发性高血压', 'I10.x00'), (2, 1, ?, 1, '糖尿病', 'E14.900')", outpatientNo, outpatientNo);
        get("selectDiagnosisByOutpatientNo?outpatientNo=" + outpatientNo).andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].diagnosis").value("原发性高血压"));
        get("selectDiagnosisByOutpatientNo").andExpect(jsonPath("$.msg").value("门诊号不能为空!"));
    }
}
