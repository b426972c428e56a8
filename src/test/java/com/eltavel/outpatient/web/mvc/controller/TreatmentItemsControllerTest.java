package com.eltavel.outpatient.web.mvc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.excel.EasyExcel;
import com.eltavel.outpatient.api.excel.ExcelQueryItemsVo;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsExport;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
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

/**
 * 替身 stubs/data.json 的项目：5 尿常规（检验 50，12 元），7 PICC导管维护（治疗 53，25 元 + 2 个碘伏帽 6 元 = 37 元）
 */
@SpringBootTest
@AutoConfigureMockMvc
class TreatmentItemsControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private String outpatientNo;

    private String medicalRecordNo;

    @BeforeEach
    void visit() {
        // The same 8 random characters feed both the outpatient and record numbers, so each test
        // works on its own visit and can count rows by outpatient number.
        String no = UUID.randomUUID().toString().substring(0, 8);
        outpatientNo = "MZ" + no;
        medicalRecordNo = "BL" + no;
        // Patient id 7 must match the patient_id used for the medical record and diagnosis rows
        // inserted in inspectionsAreListedAndSheetsPrinted.
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, medical_record_no, patient_id, patient_name, patient_sex,"
                + " patient_age, patient_card_no, dept_id, dept_name, doctor_id, doctor_name, status)"
                + " VALUES (1, ?, ?, 7, '张三丰', '1', 30, '360102199001011234', 1, '内科', 1, '张明', 2)", outpatientNo, medicalRecordNo);
    }

    private ResultActions call(String path, String body) throws Exception {
        // The userName header is percent-encoded because header values are sent as ASCII; the
        // execution records later assert the readable operator name.
        return mockMvc.perform(post("/treatmentItems/v1/" + path).contentType(MediaType.APPLICATION_JSON)
                .header("tenantId", "1").header("userId", "9").header("userName", "%E6%8A%A4%E5%A3%AB").content(body));
    }

    private ResultActions save(String piccAmount) throws Exception {
        // piccAmount is the total for both PICC units: 2 × (25 + 2 × 6) = 74. The urine item is 1
        // × 12 = 12.
        return call("saveTreatmentItems", "{\"outpatientNo\":\"" + outpatientNo + "\",\"prescribingDepartmentId\":1,"
                + "\"prescribingDepartmentName\":\"内科\",\"projectList\":["
                + "{\"itemsNo\":\"7\",\"projectType\":\"53\",\"quantity\":2,\"totalAmount\":" + piccAmount + "},"
                + "{\"itemsNo\":\"5\",\"projectType\":\"50\",\"quantity\":1,\"totalAmount\":12}]}");
    }

    private Integer itemId(String itemsNo) {
        return jdbcTemplate.queryForObject("SELECT id FROM out_treatment_items WHERE outpatient_no = ? AND items_no = ?",
                Integer.class, outpatientNo, itemsNo);
    }

    private Map<String, Object> order(Integer itemId) {
        // The order's prescription_no holds the treatment item id as a string.
        return jdbcTemplate.queryForMap("SELECT * FROM out_order WHERE prescription_no = ?", String.valueOf(itemId));
    }

    private void pay(Integer itemId) {
        // Marks the order with the payment status that the implement and void checks treat as
        // paid.
        jdbcTemplate.update("UPDATE out_order SET payment_status = 20 WHERE prescription_no = ?", String.valueOf(itemId));
    }

    private byte[] export(String path) throws Exception {
        return call(path, "{\"outpatientNo\":\"" + outpatientNo + "\",\"current\":1}").andReturn().getResponse().getContentAsByteArray();
    }

    @Test
    void savedItemsAreOrderedListedAndVoided() throws Exception {
        save("74").andExpect(jsonPath("$.data").value("操作完成！"));
        Integer picc = itemId("7");
        Integer urine = itemId("5");
        assertEquals("53", order(picc).get("order_type"));
        // compareTo ignores scale, so a stored 74.00 matches regardless of how many decimals the
        // column returns.
        assertEquals(0, new BigDecimal("74.00").compareTo((BigDecimal) order(picc).get("total_amount")));

        String byVisit = "{\"outpatientNo\":\"" + outpatientNo + "\"}";
        call("queryItems", byVisit).andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[?(@.name == 'PICC导管维护')].treatmentCategoryName").value("治疗费"))
                .andExpect(jsonPath("$.data[?(@.name == '尿常规')].outTreatmentId").value(urine));
        // With two PICC units, the iodophor caps come to 2 × 2 = 4 pieces and 4 × 6 = 24 yuan.
        call("queryItemsDetails", "{\"treatmentItemsNo\":\"7\",\"outTreatmentId\":" + picc + "}")
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[?(@.name == '碘伏帽')].quantity").value(4))
                .andExpect(jsonPath("$.data[?(@.name == '碘伏帽')].totalDrugAmount").value(24.0));
        // Without outTreatmentId the details come from the catalogue item, priced per single unit
        // at 12.
        call("queryItemsDetails", "{\"treatmentItemsNo\":\"5\"}")
                .andExpect(jsonPath("$.data[0].name").value("尿液分析"))
                .andExpect(jsonPath("$.data[0].drugPriceAmount").value(12.0));
        call("queryItems/by/dianfumao", byVisit)
                .andExpect(jsonPath("$.data[0].outpatientNo").value(outpatientNo))
                .andExpect(jsonPath("$.data[0].list[0].materialId").value("M001"))
                .andExpect(jsonPath("$.data[0].list[0].quantity").value(4));

        String voidUrine = "{\"treatmentItemsNo\":\"5\",\"outTreatmentId\":" + urine + "}";
        call("voidItems", voidUrine).andExpect(jsonPath("$.data").value("操作完成"));
        assertEquals(3, order(urine).get("status"));
        // A second void finds nothing because the item is already voided, not because of the order
        // status.
        call("voidItems", voidUrine).andExpect(jsonPath("$.msg").value("没有找到项目"));
        // Voided items drop out of the visit's item list.
        call("queryItems", byVisit).andExpect(jsonPath("$.data.length()").value(1));
        pay(picc);
        // Once paid, an item can no longer be voided.
        call("voidItems", "{\"treatmentItemsNo\":\"7\",\"outTreatmentId\":" + picc + "}")
                .andExpect(jsonPath("$.msg").value("当前状态不允许操作！"));
    }

    @Test
    void wrongAmountOrUnknownVisitIsRefused() throws Exception {
        // 37 is the per-unit price; the total must be multiplied by quantity 2, so it is refused.
        save("37").andExpect(jsonPath("$.msg").value("金额校验错误！"));
        // 后一个项目金额不符时，前面已保存的项目和订单一并撤回
        call("saveTreatmentItems", "{\"outpatientNo\":\"" + outpatientNo + "\",\"prescribingDepartmentId\":1,\"projectList\":["
                + "{\"itemsNo\":\"7\",\"projectType\":\"53\",\"quantity\":2,\"totalAmount\":74},"
                + "{\"itemsNo\":\"5\",\"projectType\":\"50\",\"quantity\":1,\"totalAmount\":10}]}")
                .andExpect(jsonPath("$.msg").value("金额校验错误！"));
        // These counts show the already valid PICC line was rolled back along with the failing
        // urine line.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_treatment_items WHERE outpatient_no = ?", Integer.class, outpatientNo));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_order WHERE outpatient_no = ?", Integer.class, outpatientNo));
        // The X suffix makes the visit lookup fail.
        outpatientNo = outpatientNo + "X";
        save("74").andExpect(jsonPath("$.msg").value("门诊记录查询失败"));
        call("queryItemsDetails", "{}").andExpect(jsonPath("$.msg").value("项目编码不能为空！"));
    }

    @Test
    void paidItemIsExecutedPrintedAndRecorded() throws Exception {
        save("74");
        Integer picc = itemId("7");
        Integer urine = itemId("5");
        String implement = "{\"id\":" + picc + ",\"verifierID\":3,\"verifier\":\"王芳\",\"remarks\":\"右上臂\"}";
        // Execution is refused until the order is paid.
        call("implement", implement).andExpect(jsonPath("$.msg").value("请先支付订单！"));
        pay(picc);
        call("queryExecutionList", "{\"outpatientNo\":\"" + outpatientNo + "\",\"current\":1,\"size\":10}")
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.records[0].id").value(picc))
                .andExpect(jsonPath("$.data.records[0].patientName").value("张*丰"));

        call("implement", implement).andExpect(jsonPath("$.data").value("操作完成"));
        // Each execution of the two-unit item advances the delivery status: 4 after the first, 5
        // when all units are done.
        assertEquals(4, order(picc).get("delivery_status"));
        call("implement", implement).andExpect(jsonPath("$.data").value("操作完成"));
        assertEquals(5, order(picc).get("delivery_status"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT absence_executed_quantity FROM out_treatment_items WHERE id = ?", Integer.class, picc));
        // Page size 1 with 2 records gives 2 pages.
        call("queryExecutionRecords", "{\"outTreatmentId\":" + picc + ",\"current\":1,\"size\":1}")
                .andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.pages").value(2));
        // A third execution exceeds the quantity of 2 and is refused.
        call("implement", implement).andExpect(jsonPath("$.msg").value("项目已全部执行！"));
        call("queryExecutionRecords", "{\"outTreatmentId\":" + picc + ",\"current\":1,\"size\":10}")
                .andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.records[0].verifierName").value("王芳"))
                .andExpect(jsonPath("$.data.records[0].operatorName").value("护士"))
                .andExpect(jsonPath("$.data.records[0].remark").value("右上臂"));

        // The code is compared as the string "200".
        call("printBarcode", "{\"id\":" + picc + "}").andExpect(jsonPath("$.code").value("200"));
        assertEquals(6, order(picc).get("delivery_status"));

        // 检验项目执行一次即为已送检
        pay(urine);
        // An inspection item needs only the id; no verifier is required.
        call("implement", "{\"id\":" + urine + "}").andExpect(jsonPath("$.data").value("操作完成"));
        assertEquals(2, order(urine).get("delivery_status"));
    }

    @Test
    void inspectionsAreListedAndSheetsPrinted() throws Exception {
        save("74");
        Integer picc = itemId("7");
        // Only the inspection-type urine item (type 50) is listed; the treatment-type PICC item
        // (53) is not.
        call("queryInspectionChecklist", "{\"medicalRecordNo\":\"" + medicalRecordNo + "\"}")
                .andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].treatmentCategoryName").value("检验费"))
                .andExpect(jsonPath("$.data[0].newItems.itemName").value("尿常规"));

        jdbcTemplate.update("INSERT INTO out_medical_record (tenant_id, patient_id, outpatient_no, status, present_medical_history, source_hospital)"
                + " VALUES (1, 7, ?, '1', '右上臂置管一周', '本院')", outpatientNo);
        jdbcTemplate.update("INSERT INTO out_medical_record_diagnosis (tenant_id, patient_id, outpatient_no, medical_diagnosis_type, diagnosis)"
                + " VALUES (1, 7, ?, 1, '乳腺癌术后')", outpatientNo);
        // One entry is a saved item looked up by id; the other is catalogue item 6 given by
        // number, priced at 2 × 90 = 180. The catalogue entry comes back first.
        call("printTreatment", "{\"outpatientNo\":\"" + outpatientNo + "\",\"list\":[{\"outTreatmentId\":" + picc + "},"
                + "{\"treatmentItemsNo\":6,\"quantity\":2}]}")
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].projectName").value("腹部彩超"))
                .andExpect(jsonPath("$.data[0].totalAmount").value(180.0))
                .andExpect(jsonPath("$.data[0].executeDeptName").value("放射科"))
                .andExpect(jsonPath("$.data[0].patientSex").value("男"))
                .andExpect(jsonPath("$.data[1].projectName").value("PICC导管维护"))
                .andExpect(jsonPath("$.data[1].executeDeptPosition").value("门诊楼二层 201"))
                .andExpect(jsonPath("$.data[1].list.length()").value(2))
                .andExpect(jsonPath("$.data[1].diagnosis").value("乳腺癌术后"))
                .andExpect(jsonPath("$.data[1].presentMedicalHistory").value("右上臂置管一周"));
    }

    @Test
    void itemRecordsArePagedAndExported() throws Exception {
        save("74");
        // Two items with page size 1, so total is 2 but only one record is returned. Name and card
        // number come back masked.
        call("queryItemRecords", "{\"outpatientNo\":\"" + outpatientNo + "\",\"current\":1,\"size\":1}")
                .andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.records.length()").value(1))
                .andExpect(jsonPath("$.data.records[0].patientName").value("张*丰"))
                .andExpect(jsonPath("$.data.records[0].patientCardNo").value("3601**********1234"));

        // This export keeps the full patient name, while exportItemRecords returns the masked
        // name.
        List<ExcelQueryItemsVo> rows = EasyExcel.read(new ByteArrayInputStream(export("queryItemRecordsExcel")))
                .head(ExcelQueryItemsVo.class).sheet().doReadSync();
        assertEquals(2, rows.size());
        assertEquals("张三丰", rows.get(0).getPatientName());
        assertEquals("男", rows.get(0).getPatientSex());
        assertEquals("待收费", rows.get(0).getPaymentStatusStr());

        List<QueryItemsExport> exported = EasyExcel.read(new ByteArrayInputStream(export("exportItemRecords")))
                .head(QueryItemsExport.class).sheet().doReadSync();
        assertEquals(2, exported.size());
        assertEquals("张*丰", exported.get(1).getPatientName());
        assertEquals("PICC导管维护", exported.get(1).getName());
    }
}
