/*
 * Integration tests that publish messages through the Spring RocketMQ template to a running broker
 * and then poll the database until the asynchronous consumers have written the expected rows.
 * Every probe passed to await is built on row or a count query, and await keeps calling it until
 * it returns something other than null or the time limit runs out. A random number drawn for each
 * test is woven into ids, card numbers and names so that rows left by earlier runs never match.
 * One test also starts its own push consumer on the outgoing patient topic to capture what the
 * service forwards.
 */
package com.eltavel.outpatient.web.rocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.util.DateUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * 数据中台发来的消息：就诊信息（TAG1）、患者档案（TAG2）、H5 挂号（admission TAG2），发到运行中的 broker 后读库
 */
@SpringBootTest
@AutoConfigureMockMvc
class RocketMQConsumerTest {

    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Zero-padded to eight digits, so 42 becomes "00000042". JUnit builds a new instance for each
     * test method, so each test gets its own value.
     */
    private final String no = String.format("%08d", ThreadLocalRandom.current().nextInt(100000000));

    /**
     * 等到 probe 给出非空值（消费是异步的；新主题的路由与重平衡最长约一分钟）
     */
    private <T> T await(Supplier<T> probe) throws InterruptedException {
        // Polls every 500 ms for up to 120 s. The sleep is the loop's update step, so it runs
        // after each null probe, and the deadline is checked again before the next probe.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
        }
        // fail throws, so this return exists only to satisfy the generic return type.
        return fail("消息未在时限内消费");
    }

    /**
     * Returns the first matching row as a column-name map, or null when nothing matches, which is
     * what keeps await polling until the row appears.
     */
    private Map<String, Object> row(String sql, Object... args) {
        return jdbcTemplate.queryForList(sql, args).stream().findFirst().orElse(null);
    }

    @Test
    void visitRecordIsInsertedThenUpdated() throws Exception {
        // The record id is the random number plus one, so "00001234" gives 1235.
        long id = Long.parseLong(no) + 1;
        String body = "{\"id\":" + id + ",\"userId\":\"U" + no + "\",\"name\":\"就诊甲\",\"sex\":\"1\",\"phone\":\"13800000000\",\"cardNo\":\"C" + no + "\"}";
        rocketMQTemplate.syncSend("rocketMQ-out-zkyy-His:TAG1", body);
        // The first TAG1 message for an unknown id is expected to insert the row with
        // approval_identify "0".
        Map<String, Object> record = await(() -> row("SELECT * FROM out_patient_record_temp WHERE id = ?", id));
        assertEquals("U" + no, record.get("user_id"));
        assertEquals("0", record.get("approval_identify"));

        // The same id is sent again with only the phone changed. The probe requires update_time to
        // be non-null, which the test treats as the mark of an update to the existing row rather
        // than a second insert.
        rocketMQTemplate.syncSend("rocketMQ-out-zkyy-His:TAG1", body.replace("13800000000", "13900000000"));
        record = await(() -> row("SELECT * FROM out_patient_record_temp WHERE id = ? AND update_time IS NOT NULL", id));
        assertEquals("13900000000", record.get("phone"));
    }

    @Test
    void patientIsCreatedWithRecordNoThenUpdatedAndSentOn() throws Exception {
        // 数据中台一侧：收 rocketMQ-out-patientTopic TAG3 上的档案
        Queue<String> sentOn = new ConcurrentLinkedQueue<>();
        // This is a separate consumer group on the topic the service forwards patients to. It
        // collects into a concurrent queue because the listener runs on the consumer's own threads
        // while the test thread reads the queue.
        DefaultMQPushConsumer patientTopic = new DefaultMQPushConsumer("outpatient-test-patient-topic");
        patientTopic.setNamesrvAddr("127.0.0.1:9876");
        patientTopic.subscribe("rocketMQ-out-patientTopic", "TAG3");
        patientTopic.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            msgs.forEach(m -> sentOn.add(new String(m.getBody(), StandardCharsets.UTF_8)));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        // The consumer is started before the TAG2 message is sent, and the finally block shuts it
        // down even when an assertion fails.
        patientTopic.start();
        try {
            String cardNo = "P" + no;
            rocketMQTemplate.syncSend("rocketMQ-out-zkyy-His:TAG2",
                    "{\"userId\":\"U" + no + "\",\"name\":\"档案" + no + "\",\"sex\":\"2\",\"cardNo\":\"" + cardNo + "\"}");
            Map<String, Object> patient = await(() -> row("SELECT * FROM out_patient WHERE card_no = ?", cardNo));
            assertEquals(1, patient.get("tenant_id"));
            // The expected value is the pinyin initials of the name's Chinese characters followed
            // by its digits, so "档案00001234" gives "da00001234".
            assertEquals("da" + no, patient.get("name_pinyin"));
            // The expected record number is the current date as yyMMdd, then a literal 1, then six
            // more digits, which makes thirteen characters.
            assertTrue(((String) patient.get("medical_record_no")).matches(DateUtils.getCurrentDate("yyMMdd") + "1\\d{6}"));

            // 推给数据中台的档案带平台用户ID与 H5 标记
            JSONObject sent = await(() -> sentOn.stream().map(body -> JSONArray.parseArray(body).getJSONObject(0))
                    .filter(p -> cardNo.equals(p.getString("cardNo"))).findFirst().orElse(null));
            // Each forwarded body is parsed as a JSON array whose first element is the patient.
            // The filter on this test's card number skips messages from other tests or runs. The
            // forwarded id and record number must equal the stored ones.
            assertEquals(patient.get("id"), sent.getInteger("id"));
            assertEquals("U" + no, sent.getString("userId"));
            assertEquals("H5", sent.getString("flag"));
            assertEquals(patient.get("medical_record_no"), sent.getString("medicalRecordNo"));

            // A TAG2 message carrying an existing id and only a phone is expected to update that
            // patient. await fails the test if the phone never changes.
            rocketMQTemplate.syncSend("rocketMQ-out-zkyy-His:TAG2", "{\"id\":" + patient.get("id") + ",\"phone\":\"13700000000\"}");
            await(() -> row("SELECT * FROM out_patient WHERE id = ? AND phone = '13700000000'", patient.get("id")));
        } finally {
            patientTopic.shutdown();
        }
    }

    @Test
    void patientsArrivingTogetherGetDistinctRecordNos() throws Exception {
        // 一批消息一次拉取，由消费线程并发处理
        List<Message<String>> batch = new ArrayList<>();
        // The card numbers are "Q" plus the random number plus a digit from 0 to 7.
        for (int i = 0; i < 8; i++) {
            batch.add(MessageBuilder.withPayload("{\"name\":\"并发" + i + "\",\"sex\":\"1\",\"cardNo\":\"Q" + no + i + "\"}").build());
        }
        // The eight messages go out as one batch so they arrive together and are handled by
        // concurrent consumer threads, which is the case the distinct-number check exercises.
        rocketMQTemplate.syncSend("rocketMQ-out-zkyy-His:TAG2", batch);
        // In SQL LIKE an underscore matches exactly one character, so this pattern matches the
        // eight card numbers ending in 0 to 7 and nothing longer.
        String cardNos = "Q" + no + "_";
        // The ternary turns any count other than 8 into null so that await keeps polling.
        await(() -> jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_patient WHERE card_no LIKE ?", Integer.class, cardNos) == 8 ? true : null);
        // Eight distinct record numbers means no two patients created at the same time received
        // the same number.
        assertEquals(8, jdbcTemplate.queryForObject("SELECT COUNT(DISTINCT medical_record_no) FROM out_patient WHERE card_no LIKE ?", Integer.class, cardNos));
    }

    /**
     * 一个校验位正确的身份证号
     */
    private String idCard() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The birth date is 19500101 plus up to 49 years, 11 months and 27 days, so the month
        // stays between 01 and 12 and the day between 01 and 28. The last three digits of no
        // follow, giving 17 digits.
        String s = "360102" + (19500101 + random.nextInt(50) * 10000 + random.nextInt(12) * 100 + random.nextInt(28)) + no.substring(5);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * weights[i];
        }
        // The weighted sum of the 17 digits, taken modulo 11, indexes the check character. For
        // example, a remainder of 2 gives 'X'.
        return s + "10X98765432".charAt(sum % 11);
    }

    @Test
    void h5RegistrationBecomesAVisit() throws Exception {
        String cardNo = idCard();
        rocketMQTemplate.syncSend("rocketMQ-out-zkyy-admission:TAG2", "{\"name\":\"挂号丙\",\"sex\":\"1\",\"age\":30,\"cardType\":\"01\",\"cardNo\":\"" + cardNo
                + "\",\"phone\":\"13600000000\",\"deptId\":1,\"doctorId\":1,\"outpatientType\":\"316678\",\"medicalType\":\"0\",\"source\":\"4\",\"isPrintReg\":\"0\"}");
        Map<String, Object> visit = await(() -> row("SELECT * FROM out_admission WHERE patient_card_no = ?", cardNo));
        assertEquals(1, visit.get("tenant_id"));
        // The department and doctor names are not in the message, so the consumer must resolve
        // them from deptId 1 and doctorId 1.
        assertEquals("内科", visit.get("dept_name"));
        assertEquals("张明", visit.get("doctor_name"));
        assertEquals(1, visit.get("status"));
        assertEquals("4", visit.get("source"));
        // The registration also yields a patient row under the same card number, and the visit
        // must carry that patient's record number.
        assertEquals(row("SELECT medical_record_no FROM out_patient WHERE card_no = ?", cardNo).get("medical_record_no"), visit.get("medical_record_no"));
        // 普通门诊挂号费 10 元的挂号订单
        assertEquals(0, new BigDecimal("10.00").compareTo((BigDecimal) row("SELECT order_amount FROM out_order WHERE outpatient_no = ?", visit.get("outpatient_no")).get("order_amount")));
    }
}
