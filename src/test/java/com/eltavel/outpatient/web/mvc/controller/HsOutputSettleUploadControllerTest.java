/*
 * Posts settlement ids to the settle-upload endpoint through MockMvc against the full application
 * context and its database, then checks both the JSON reply and the upload_status and setl_list_id
 * columns the endpoint writes back. Each test seeds its own rows through JdbcTemplate with
 * settledVisit. The rows are keyed by a random eight-character suffix, so rows from other tests or
 * earlier runs never match. The tests cover a repeat upload of the same ids, an upload whose visit
 * has no admission row, and the refusal of empty or unknown id lists.
 */
package com.eltavel.outpatient.web.mvc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class HsOutputSettleUploadControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Every request carries tenant 1 and user 9 as headers; tenant 1 matches the tenant_id of
     * every row settledVisit seeds.
     */
    private ResultActions upload(String body) throws Exception {
        return mockMvc.perform(post("/outpatSettleUpload/settleUpload").contentType(MediaType.APPLICATION_JSON)
                .header("tenantId", "1").header("userId", "9").content(body));
    }

    /**
     * 一次门诊医保结算：挂号、患者、支付记录、诊断与结算信息
     */
    private String settledVisit(String no) {
        // The suffix ties the six rows together: admission and order share order_no DD plus
        // suffix, payment and settlement share setl_id JS plus suffix, and the patient's card_no
        // equals the settlement certno. For suffix ab12cd34 the returned id is JSab12cd34.
        String outpatientNo = "MZ" + no;
        String certno = "3601" + no;
        jdbcTemplate.update("INSERT INTO out_patient (tenant_id, name, card_no, medical_record_no, phone) VALUES (1, '李四', ?, ?, '13800000000')",
                certno, "BL" + no);
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, order_no, patient_name, doctor_id, status) VALUES (1, ?, ?, '李四', 1, 2)",
                outpatientNo, "DD" + no);
        jdbcTemplate.update("INSERT INTO out_order (tenant_id, order_no, outpatient_no, invoice_no, status) VALUES (1, ?, ?, ?, 1)",
                "DD" + no, outpatientNo, "FP" + no);
        jdbcTemplate.update("INSERT INTO out_order_payment (tenant_id, pay_order_no, outpatient_no, setl_id, status) VALUES (1, ?, ?, ?, 1)",
                "ZF" + no, outpatientNo, "JS" + no);
        jdbcTemplate.update("INSERT INTO out_medical_record_diagnosis (tenant_id, outpatient_no, diagnostic_type, diagnosis, icd_code) VALUES (1, ?, 2, '上呼吸道感染', 'J06.9')",
                outpatientNo);
        jdbcTemplate.update("INSERT INTO out_hs_settlement_info (tenant_id, setl_id, mdtrt_id, psn_no, certno, setl_time, medfee_sumamt, fund_pay_sumamt)"
                + " VALUES (1, ?, ?, ?, ?, '2026-12-01 10:00:00', 100.00, 60.00)", "JS" + no, "JZ" + no, "RY" + no, certno);
        return "JS" + no;
    }

    /**
     * Reads the two columns the upload writes for one settlement; queryForMap throws if the id
     * matches no row.
     */
    private Map<String, Object> settlement(String setlId) {
        return jdbcTemplate.queryForMap("SELECT upload_status, setl_list_id FROM out_hs_settlement_info WHERE setl_id = ?", setlId);
    }

    @Test
    void settlementListsAreUploadedOnce() throws Exception {
        String first = settledVisit(UUID.randomUUID().toString().substring(0, 8));
        String second = settledVisit(UUID.randomUUID().toString().substring(0, 8));
        String body = "{\"setlIds\":[\"" + first + "\",\"" + second + "\"]}";
        // One reply covers both ids with two entries: the first carries status code 1 and the
        // second the success message.
        upload(body).andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].statusCode").value("1"))
                .andExpect(jsonPath("$.data[1].message").value("上传成功"));
        assertEquals("1", settlement(first).get("upload_status"));
        // After a first upload, setl_list_id holds response text whose code is 200 rather than a
        // list number.
        assertTrue(((String) settlement(second).get("setl_list_id")).contains("\"code\":\"200\""));

        // 医保系统已有清单时不再上传，直接记下清单流水号
        upload(body).andExpect(jsonPath("$.data[0].statusCode").value("1"));
        // The second upload of the same ids still reports status 1, and setl_list_id is
        // overwritten with a list number starting with QD.
        assertTrue(((String) settlement(first).get("setl_list_id")).startsWith("QD"));
    }

    @Test
    void settlementWithoutAdmissionIsUploaded() throws Exception {
        String no = UUID.randomUUID().toString().substring(0, 8);
        String setlId = settledVisit(no);
        // Removing the admission row shows the upload does not depend on it: the reply status and
        // upload_status still become 1.
        jdbcTemplate.update("DELETE FROM out_admission WHERE outpatient_no = ?", "MZ" + no);
        upload("{\"setlIds\":[\"" + setlId + "\"]}").andExpect(jsonPath("$.data[0].statusCode").value("1"));
        assertEquals("1", settlement(setlId).get("upload_status"));
    }

    @Test
    void emptyOrUnknownIdsAreRefused() throws Exception {
        // Neither request seeds rows: an empty list and an id that matches no settlement are each
        // refused with their own message.
        upload("{\"setlIds\":[]}").andExpect(jsonPath("$.msg").value("上传id不能为空！"));
        upload("{\"setlIds\":[\"JS-none\"]}").andExpect(jsonPath("$.msg").value("结算信息为空！"));
    }
}
