/*
 * Tests the infusion-sheet endpoints: generating sheets for an unpaid prescription, listing and
 * paging them, and moving one execution through check and start. Every test starts from
 * visitWithUnpaidPrescription, which seeds an admission and an unpaid order joined by fresh
 * outpatient and prescription numbers. saveSheet then posts one group of two drugs through call,
 * which adds tenant, user and user-name headers, and listSheets reads the result back.
 */
package com.eltavel.outpatient.web.mvc.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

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

@SpringBootTest
@AutoConfigureMockMvc
class OutInfusionOfFluidsControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private String outpatientNo;

    private String prescriptionNo;

    /**
     * Payment status 10 is the unpaid state under which saving a sheet succeeds;
     * sheetForPaidOrderIsRefused changes it to 20 to get the refusal.
     */
    @BeforeEach
    void visitWithUnpaidPrescription() {
        String no = UUID.randomUUID().toString().substring(0, 8);
        outpatientNo = "MZ" + no;
        prescriptionNo = "CF" + no;
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, patient_id, patient_name, patient_sex, patient_age,"
                + " dept_id, dept_name, doctor_id, doctor_name, status) VALUES (1, ?, 7, '张三', '1', 30, 3, '内科', 5, '李医生', 2)", outpatientNo);
        jdbcTemplate.update("INSERT INTO out_order (tenant_id, order_no, outpatient_no, prescription_no, payment_status, status)"
                + " VALUES (1, ?, ?, ?, 10, 1)", "DD" + no, outpatientNo, prescriptionNo);
    }

    private ResultActions call(String path, String body) throws Exception {
        return mockMvc.perform(post("/infusionOfFluids/" + path).contentType(MediaType.APPLICATION_JSON)
                .header("tenantId", "1").header("userId", "9").header("userName", "%E6%8A%A4%E5%A3%AB").content(body));
    }

    /**
     * Both drugs share group 1 and the same frequency and days, so the listing shows one entry per
     * execution, each holding both drugs.
     */
    private void saveSheet(String frequencyCode, int medicationDays) throws Exception {
        call("operateInfusionOfFluids", "{\"outpatientNo\":\"" + outpatientNo + "\",\"prescriptionNo\":\"" + prescriptionNo
                + "\",\"prescriptionType\":1,\"generateFlag\":\"1\",\"detailList\":["
                + "{\"drugsId\":\"D1\",\"drugsName\":\"生理盐水\",\"groupNo\":1,\"usageCode\":\"1\",\"singleDose\":250,"
                + "\"doseUnitCode\":\"ml\",\"frequencyCode\":\"" + frequencyCode + "\",\"medicationDays\":" + medicationDays + "},"
                + "{\"drugsId\":\"D2\",\"drugsName\":\"头孢\",\"groupNo\":1,\"usageCode\":\"1\",\"singleDose\":1,"
                + "\"doseUnitCode\":\"g\",\"frequencyCode\":\"" + frequencyCode + "\",\"medicationDays\":" + medicationDays + "}]}")
                .andExpect(jsonPath("$.code").value("200"));
    }

    private ResultActions listSheets() throws Exception {
        return call("selectListByOutpatientNo", "{\"outpatientNo\":\"" + outpatientNo + "\"}");
    }

    @Test
    void savedSheetIsListedAndChangedAgain() throws Exception {
        // qd for 2 days gives two executions, numbered 1 and 2, each listing both drugs in posted
        // order. The codes ml and sex 1 are expected back as display names.
        saveSheet("qd", 2);
        listSheets().andExpect(jsonPath("$.data.hospitalName").value("门诊示例医院"))
                .andExpect(jsonPath("$.data.patientName").value("张三"))
                .andExpect(jsonPath("$.data.infusionListVoList.length()").value(2))
                .andExpect(jsonPath("$.data.infusionListVoList[1].execCount").value(2))
                .andExpect(jsonPath("$.data.infusionListVoList[0].statusName").value("待输液"))
                .andExpect(jsonPath("$.data.infusionListVoList[0].infusionOfFluidsList[1].drugName").value("头孢"))
                .andExpect(jsonPath("$.data.infusionListVoList[0].infusionOfFluidsList[0].doseUnitName").value("毫升"))
                .andExpect(jsonPath("$.data.infusionListVoList[0].infusionOfFluidsList[0].genderName").value("男"));

        // Saving again with bid for 3 days gives 2 × 3 = 6 executions. A count of 6 rather than 8
        // shows the earlier two were replaced, not kept.
        saveSheet("bid", 3);
        listSheets().andExpect(jsonPath("$.data.infusionListVoList.length()").value(6))
                .andExpect(jsonPath("$.data.infusionListVoList[5].totalExecCount").value(6))
                .andExpect(jsonPath("$.data.infusionListVoList[0].infusionOfFluidsList[0].frequencyName").value("每日两次"));
    }

    @Test
    void sheetForPaidOrderIsRefused() throws Exception {
        // Payment status 20 makes the same request fail with code 500, even with an empty drug
        // list.
        jdbcTemplate.update("UPDATE out_order SET payment_status = 20 WHERE prescription_no = ?", prescriptionNo);
        call("operateInfusionOfFluids", "{\"outpatientNo\":\"" + outpatientNo + "\",\"prescriptionNo\":\"" + prescriptionNo
                + "\",\"prescriptionType\":1,\"generateFlag\":\"1\",\"detailList\":[]}")
                .andExpect(jsonPath("$.code").value("500"))
                .andExpect(jsonPath("$.msg").value(org.hamcrest.Matchers.startsWith("生成输液单时，支付状态编码错误！")));
    }

    @Test
    void operationsFollowTheSheetStatus() throws Exception {
        saveSheet("qd", 2);
        // Body template with execCount 2 and a placeholder for the operate code; first below is
        // the same template for execution 1.
        String second = "{\"outpatientNo\":\"" + outpatientNo + "\",\"prescriptionNo\":\"" + prescriptionNo
                + "\",\"groupNo\":1,\"execCount\":2,\"operateCode\":\"%s\"}";
        // Starting execution 2 while execution 1 has not started is refused.
        call("operateInfusion", String.format(second, "3"))
                .andExpect(jsonPath("$.msg").value(org.hamcrest.Matchers.startsWith("开始输液时，监测到之前存在未开始输液的订单")));
        String first = second.replace("\"execCount\":2", "\"execCount\":1");
        // Code 2 checks and code 3 starts execution 1. Starting it a second time fails with 500,
        // and the unknown code 9 is refused.
        call("operateInfusion", String.format(first, "2")).andExpect(jsonPath("$.data").value("第1次核对成功！"));
        call("operateInfusion", String.format(first, "3")).andExpect(jsonPath("$.data").value("第1次开始输液成功！"));
        call("operateInfusion", String.format(first, "3")).andExpect(jsonPath("$.code").value("500"));
        call("operateInfusion", String.format(first, "9"))
                .andExpect(jsonPath("$.msg").value(org.hamcrest.Matchers.startsWith("操作输液单时，操作编码错误！")));
        // Execution 1 is now in progress and carries a checker name recorded by the check call.
        listSheets().andExpect(jsonPath("$.data.infusionListVoList[0].statusName").value("输液中"))
                .andExpect(jsonPath("$.data.infusionListVoList[0].checkerName").value("护士"));
    }

    @Test
    void sheetsArePaged() throws Exception {
        // The table is shared with other tests and runs, so the page of size 1 checks only its
        // length and a lower bound on total. The page of 100000 is large enough to contain this
        // test's row, found by outpatient number.
        saveSheet("qd", 1);
        call("selectPageList", "{\"current\":1,\"size\":1}")
                .andExpect(jsonPath("$.data.records.length()").value(1))
                .andExpect(jsonPath("$.data.total").value(org.hamcrest.Matchers.greaterThanOrEqualTo(1)));
        call("selectPageList", "{\"current\":1,\"size\":100000}")
                .andExpect(jsonPath("$.data.records[?(@.outpatientNo == '" + outpatientNo + "')].prescriptionNo").value(prescriptionNo));
    }
}
