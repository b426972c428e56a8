/*
 * Tests the outpatient medical-record endpoints and the service behind them. Covered are opening a
 * visit, editing measurements and the source hospital, saving and reading records and diagnoses,
 * history across archived visits, print data, generated records, special-drug checks,
 * disease-course records and visit information. Before each test patient() inserts a fresh
 * patient, and visit seeds admission rows for that patient with a chosen status, source and
 * registration time. The tests open a visit before saving its record, and
 * visitInformationCarriesTheDiagnoses shows both lookups fail until that has happened.
 */
package com.eltavel.outpatient.web.mvc.controller;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.eltavel.outpatient.api.dto.medicalRecord.AddDiseaseCourseRecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.InvalidCourseOfIllnessDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryDiseaseCourserecordsDto;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiseaseCourserecordsVo;
import com.eltavel.outpatient.api.vo.prescription.QueryVisitInformationVo;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.service.OutMedicalRecordService;

import java.util.List;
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
class OutMedicalRecordControllerTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PatientMapper patientMapper;

    @Autowired
    private OutMedicalRecordService outMedicalRecordService;

    private String no;

    private Integer patientId;

    /**
     * Every test gets a new suffix and patient; the mapper fills the generated id, which the
     * visits and service calls use as patientId.
     */
    @BeforeEach
    void patient() {
        no = UUID.randomUUID().toString().substring(0, 8);
        PatientEntity patient = new PatientEntity();
        patient.setTenantId(1);
        patient.setName("周七");
        patient.setSex("1");
        patient.setAge(45);
        patient.setBirthday("1980-03-04");
        patient.setPhone("13800000000");
        patient.setMedicalRecordNo("BL" + no);
        patient.setChronicDisease("高血压");
        patientMapper.insert(patient);
        patientId = patient.getId();
    }

    /**
     * 挂号（就诊）记录：status 挂号状态，source 就诊来源
     */
    private String visit(String suffix, int status, String source, String regTime) {
        // The suffix argument lets one patient have several visits: suffix A gives MZ plus no plus
        // A. All visits share the patient's record number and id.
        String outpatientNo = "MZ" + no + suffix;
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, medical_record_no, patient_id, patient_name, patient_sex,"
                + " patient_age, phone, dept_id, dept_name, doctor_id, doctor_name, status, source, medical_type, reg_time)"
                + " VALUES (1, ?, ?, ?, '周七', '1', 45, '13800000000', 1, '内科', 1, '张明', ?, ?, '1', ?)",
                outpatientNo, "BL" + no, patientId, status, source, regTime);
        return outpatientNo;
    }

    /**
     * Sends tenant 1 and user 1, the same ids the seeded rows and the service DTOs use.
     */
    private ResultActions call(String path, String body) throws Exception {
        return mockMvc.perform(post("/outMedicalRecord/" + path).contentType(MediaType.APPLICATION_JSON)
                .header("tenantId", "1").header("userId", "1").header("userName", "%E5%BC%A0%E6%98%8E").content(body));
    }

    /**
     * Fails the test unless the reply code is 200; the returned actions let callers check further
     * fields.
     */
    private ResultActions open(String outpatientNo) throws Exception {
        return call("v1/queryOutpatientInformation", "{\"outpatientNo\":\"" + outpatientNo + "\"}")
                .andExpect(jsonPath("$.code").value("200"));
    }

    /**
     * Posts a full record with chief complaint, source hospital, one allergy, smoking history, one
     * diagnosis with ICD code I10.x00 and one insurance diagnosis; the reply must confirm the
     * change.
     */
    private void saveRecord(String outpatientNo, String chiefComplaint, String diagnosis) throws Exception {
        call("v1/updateOutpatientMedicalRecords", "{\"outpatientNo\":\"" + outpatientNo + "\",\"chiefComplaint\":\"" + chiefComplaint
                + "\",\"sourceHospital\":\"市第一医院\",\"allergyHistory\":[{\"projectName\":\"青霉素\",\"reaction\":\"皮疹\"}],"
                + "\"smokingHistory\":{\"status\":\"1\",\"years\":10},\"diagnosis\":[{\"diagnosticType\":2,\"isSusiected\":0,\"diagnosis\":\""
                + diagnosis + "\",\"icdCode\":\"I10.x00\"}],\"hsDiagnosis\":[{\"diagnosticType\":2,\"hsDiagnosis\":\"高血压\",\"hsIcdCode\":\"I10\"}]}")
                .andExpect(jsonPath("$.data").value("修改成功"));
    }

    @Test
    void outpatientInformationIsOpenedAndChanged() throws Exception {
        String outpatientNo = visit("", 2, "2", "2026-12-01 09:00:00");
        // Seeds the etube info and a dossier with height 170 and weight 70, which the update later
        // changes to 172 and 68.5.
        jdbcTemplate.update("INSERT INTO out_etube_patient_info (tenant_id, patient_id) VALUES (1, ?)", patientId);
        jdbcTemplate.update("INSERT INTO out_etube_patient_dossier (tenant_id, patient_id, height, weight) VALUES (1, ?, '170', '70')", patientId);
        open(outpatientNo).andExpect(jsonPath("$.data.patientName").value("周七"))
                .andExpect(jsonPath("$.data.chronicDisease").value("高血压"))
                .andExpect(jsonPath("$.data.admissionStatus").value(2));

        // The update changes height, weight and medical type; the new values must show both in the
        // reply and in the dossier row.
        call("v1/updateOutpatientInformation", "{\"outpatientNo\":\"" + outpatientNo + "\",\"height\":\"172\",\"weight\":68.5,\"narrator\":1,\"medicalType\":\"2\"}")
                .andExpect(jsonPath("$.code").value("200"));
        open(outpatientNo).andExpect(jsonPath("$.data.height").value("172"))
                .andExpect(jsonPath("$.data.weight").value(68.5))
                .andExpect(jsonPath("$.data.medicalType").value("2"));
        assertEquals("172/68.5", jdbcTemplate.queryForObject("SELECT CONCAT(height, '/', weight) FROM out_etube_patient_dossier WHERE patient_id = ?",
                String.class, patientId));

        // The source hospital is stored on the visit's out_medical_record row.
        call("updateSourceHospital", "{\"outpatientNo\":\"" + outpatientNo + "\",\"sourceHospital\":\"省人民医院\"}")
                .andExpect(jsonPath("$.data").value("处方来源医院编辑成功！"));
        assertEquals("省人民医院", jdbcTemplate.queryForObject("SELECT source_hospital FROM out_medical_record WHERE outpatient_no = ?",
                String.class, outpatientNo));
    }

    @Test
    void archivedVisitAndOtherHospitalAreRefused() throws Exception {
        // Status 3 is the archived state: opening still succeeds, but editing the visit is
        // refused. The source-hospital value 无 and an empty outpatient number are refused as well.
        String outpatientNo = visit("", 3, "2", "2026-12-01 09:00:00");
        open(outpatientNo);
        call("v1/updateOutpatientInformation", "{\"outpatientNo\":\"" + outpatientNo + "\",\"height\":\"172\"}")
                .andExpect(jsonPath("$.msg").value("已归档不允许操作！"));
        call("updateSourceHospital", "{\"outpatientNo\":\"" + outpatientNo + "\",\"sourceHospital\":\"无\"}")
                .andExpect(jsonPath("$.msg").value("编辑处方来源医院时，不可选择（其它）或（无）！"));
        call("v1/queryOutpatientInformation", "{\"outpatientNo\":\"\"}").andExpect(jsonPath("$.msg").value("门诊号不能为空"));
    }

    @Test
    void medicalRecordAndDiagnosesAreSavedAndReadBack() throws Exception {
        String outpatientNo = visit("", 2, "2", "2026-12-01 09:00:00");
        open(outpatientNo);
        saveRecord(outpatientNo, "头晕三天", "原发性高血压");
        // Saving a second time replaces the diagnoses rather than adding to them: only the later
        // diagnosis remains, and it also appears in allDiagnosisValue.
        saveRecord(outpatientNo, "头晕三天", "高血压性心脏病");
        call("v1/queryOutpatientMedicalRecords", "{\"outpatientNo\":\"" + outpatientNo + "\"}")
                .andExpect(jsonPath("$.data.chiefComplaint").value("头晕三天"))
                .andExpect(jsonPath("$.data.sourceHospital").value("市第一医院"))
                .andExpect(jsonPath("$.data.allergyHistory[0].projectName").value("青霉素"))
                .andExpect(jsonPath("$.data.smokingHistory.years").value(10))
                .andExpect(jsonPath("$.data.diagnosis.length()").value(1))
                .andExpect(jsonPath("$.data.diagnosis[0].diagnosis").value("高血压性心脏病"))
                .andExpect(jsonPath("$.data.hsDiagnosis[0].hsIcdCode").value("I10"))
                .andExpect(jsonPath("$.data.allDiagnosisValue").value(containsString("高血压性心脏病")));
        // Allergy history is stored as JSON text on the patient's health record, keyed by patient
        // rather than by visit.
        assertEquals("[{\"projectName\":\"青霉素\",\"reaction\":\"皮疹\"}]", jdbcTemplate.queryForObject(
                "SELECT allergy_history FROM out_patient_health_record WHERE patient_id = ?", String.class, patientId));
    }

    @Test
    void historyCoversTheArchivedVisits() throws Exception {
        // Two archived visits (status 3) with sources 1 and 2 and earlier registration times, plus
        // one current visit with status 2.
        String first = visit("A", 3, "1", "2026-10-01 09:00:00");
        String second = visit("B", 3, "2", "2026-11-01 09:00:00");
        String current = visit("C", 2, "2", "2026-12-01 09:00:00");
        for (String outpatientNo : new String[]{first, second, current}) {
            open(outpatientNo);
        }
        saveRecord(first, "头晕", "原发性高血压");
        saveRecord(second, "胸闷", "原发性高血压");
        saveRecord(current, "心悸", "心律失常");

        // Treatment history is expected to list only the two archived visits, newest first, and to
        // count them per source, one each. The diagnosis counts below include the current visit,
        // so hypertension appears twice and arrhythmia once.
        call("v1/queryDiagnosisTreatmentRecords", "{\"patientId\":" + patientId + "}")
                .andExpect(jsonPath("$.data.diagnosisTreatmentRecordsList.length()").value(2))
                .andExpect(jsonPath("$.data.diagnosisTreatmentRecordsList[0].outpatientNo").value(second))
                .andExpect(jsonPath("$.data.diagnosisTreatmentRecordsList[0].chiefComplaint").value("胸闷"))
                .andExpect(jsonPath("$.data.diagnosisTreatmentRecordsList[1].diagnosis").value("原发性高血压"))
                .andExpect(jsonPath("$.data.totalList[0].strName").value("线上"))
                .andExpect(jsonPath("$.data.totalList[1].size").value(1))
                .andExpect(jsonPath("$.data.totalQuantity").value(2));
        call("v1/queryHistoricalDiagnosis", "{\"patientId\":" + patientId + "}")
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[?(@.diagnosis == '原发性高血压')].times").value(2))
                .andExpect(jsonPath("$.data[?(@.diagnosis == '心律失常')].times").value(1));
    }

    @Test
    void printingDataAndGeneratedRecord() throws Exception {
        String outpatientNo = visit("", 2, "2", "2026-12-01 09:00:00");
        open(outpatientNo);
        saveRecord(outpatientNo, "头晕三天", "原发性高血压");
        // Two prescriptions with payment status 20 and 30. The print data is expected to list only
        // one, with status 20, together with its drug and the treatment item.
        for (String[] rx : new String[][]{{"CF" + no, "20"}, {"CT" + no, "30"}}) {
            jdbcTemplate.update("INSERT INTO out_prescription (tenant_id, prescription_no, outpatient_no, patient_id, prescription_type,"
                    + " prescribing_doctor_name, total_prescription_amount, prescription_status) VALUES (1, ?, ?, ?, 1, '张明', 37.00, 1)", rx[0], outpatientNo, patientId);
            jdbcTemplate.update("INSERT INTO out_prescription_drug (tenant_id, prescription_no, outpatient_no, drug_no, drug_name, quantity,"
                    + " total_drug_amount, status) VALUES (1, ?, ?, '1001', '阿莫西林胶囊', 2, 37.00, 1)", rx[0], outpatientNo);
            jdbcTemplate.update("INSERT INTO out_order (tenant_id, order_no, outpatient_no, prescription_no, payment_status, status)"
                    + " VALUES (1, ?, ?, ?, ?, 1)", "DD" + rx[0], outpatientNo, rx[0], Integer.valueOf(rx[1]));
        }
        jdbcTemplate.update("INSERT INTO out_treatment_items (tenant_id, treatment_no, items_no, name, unit, outpatient_no, treatment_category,"
                + " quantity, total_amount, status) VALUES (1, ?, '2', '血常规', '项', ?, 50, 1, 23.00, 1)", "ZL" + no, outpatientNo);

        call("v1/queryOutpatientPrintingData", "{\"outpatientNo\":\"" + outpatientNo + "\"}")
                .andExpect(jsonPath("$.data.chiefComplaint").value("头晕三天"))
                .andExpect(jsonPath("$.data.diagnosis[0].diagnosis").value("原发性高血压"))
                .andExpect(jsonPath("$.data.patientEntity.name").value("周七"))
                .andExpect(jsonPath("$.data.admissionEntity.outpatientNo").value(outpatientNo))
                .andExpect(jsonPath("$.data.prescriptions.length()").value(1))
                .andExpect(jsonPath("$.data.prescriptions[0].paymentStatus").value(20))
                .andExpect(jsonPath("$.data.prescriptions[0].drugList[0].drugName").value("阿莫西林胶囊"))
                .andExpect(jsonPath("$.data.outTreatmentItems[0].name").value("血常规"));

        // The generated record names the attachment by the last part of its address and counts the
        // files; an empty attachment list is refused.
        call("v1/generateMedicalRecord", "{\"outpatientNo\":\"" + outpatientNo + "\",\"attachmentAddressList\":[\"http://files/发热咳嗽.jpg\"]}")
                .andExpect(jsonPath("$.data.auxiliaryInspection").value("附件影像1份：发热咳嗽.jpg"))
                .andExpect(jsonPath("$.data.cdssDiagnoseResponse['疑似诊断'][0]['诊断名称']").value("急性上呼吸道感染"));
        call("v1/generateMedicalRecord", "{\"outpatientNo\":\"" + outpatientNo + "\",\"attachmentAddressList\":[]}")
                .andExpect(jsonPath("$.msg").value("附件信息集合不能为空"));
    }

    @Test
    void specialDrugsNeedTheSourceHospital() throws Exception {
        String outpatientNo = visit("", 2, "2", "2026-12-01 09:00:00");
        open(outpatientNo);
        // Drug 1005 is flagged while the visit has no source hospital, but 1001 alone is not.
        // Setting a source hospital clears the flag, and an unknown drug id is refused.
        String check = "{\"outpatientNo\":\"" + outpatientNo + "\",\"drugIds\":[\"1001\",\"1005\"]}";
        call("checkDrugType", check).andExpect(jsonPath("$.data.flag").value(true))
                .andExpect(jsonPath("$.data.remark").value(containsString("（1005）盐酸曲马多片")));
        call("checkDrugType", "{\"outpatientNo\":\"" + outpatientNo + "\",\"drugIds\":[\"1001\"]}")
                .andExpect(jsonPath("$.data.flag").doesNotExist());
        call("updateSourceHospital", "{\"outpatientNo\":\"" + outpatientNo + "\",\"sourceHospital\":\"省人民医院\"}");
        call("checkDrugType", check).andExpect(jsonPath("$.data.flag").doesNotExist());
        call("checkDrugType", "{\"outpatientNo\":\"" + outpatientNo + "\",\"drugIds\":[\"9999\"]}")
                .andExpect(jsonPath("$.msg").value("检测药品处方时，根据药品编号集合没有查询到对应的药品信息！"));
    }

    /**
     * Sets tenant, operator and patient on the DTO itself, since a direct service call has no
     * request headers, and fails unless the service answers with its success text.
     */
    private void addCourse(Integer patient, String recordType, String content) {
        AddDiseaseCourseRecordsDto dto = new AddDiseaseCourseRecordsDto();
        dto.setTenantId(1);
        dto.setOperatorId(1);
        dto.setOperatorName("张明");
        dto.setPatientId(patient);
        dto.setRecordType(recordType);
        dto.setPresentMedicalHistory(content);
        assertEquals("成功", outMedicalRecordService.addDiseaseCourseRecords(dto).getData());
    }

    @Test
    void diseaseCourseRecordsAreAddedListedAndVoided() {
        // Two records of types 1 and 3: querying without a type returns both, and with type 3 only
        // the second.
        addCourse(patientId, "1", "电话随访，血压平稳");
        addCourse(patientId, "3", "微信随访，头晕缓解");
        QueryDiseaseCourserecordsDto query = new QueryDiseaseCourserecordsDto();
        query.setTenantId(1);
        query.setPatientId(patientId);
        assertEquals(2, outMedicalRecordService.queryDiseaseCourserecords(query).getData().size());
        query.setRecordType("3");
        List<QueryDiseaseCourserecordsVo> wechat = outMedicalRecordService.queryDiseaseCourserecords(query).getData();
        assertEquals("微信随访，头晕缓解", wechat.get(0).getPresentMedicalHistory());
        assertEquals("张明", wechat.get(0).getCreateName());

        InvalidCourseOfIllnessDto invalid = new InvalidCourseOfIllnessDto();
        // Voiding the type-3 record by id hides it from the filtered query and leaves one record
        // once the type filter is cleared.
        invalid.setId(wechat.get(0).getId());
        invalid.setRemark("重复记录");
        assertTrue(outMedicalRecordService.invalidCourseOfIllness(invalid).getData());
        assertTrue(outMedicalRecordService.queryDiseaseCourserecords(query).getData().isEmpty());
        query.setRecordType(null);
        assertEquals(1, outMedicalRecordService.queryDiseaseCourserecords(query).getData().size());

        AddDiseaseCourseRecordsDto unknown = new AddDiseaseCourseRecordsDto();
        // Patient id -1 matches no patient, so the service answers with a message instead of
        // adding a record.
        unknown.setPatientId(-1);
        assertEquals("找不到患者！", outMedicalRecordService.addDiseaseCourseRecords(unknown).getMsg());
    }

    @Test
    void visitInformationCarriesTheDiagnoses() throws Exception {
        OutpatientInfomationDto dto = new OutpatientInfomationDto();
        dto.setTenantId(1);
        dto.setOutpatientNo(visit("", 2, "2", "2026-12-01 09:00:00"));
        // Before the visit is opened and its record saved, both lookups answer with a not-found
        // message.
        assertEquals("查询不到门诊记录！", outMedicalRecordService.queryVisitInformation(dto).getMsg());
        assertEquals("查询不到门诊病历！", outMedicalRecordService.queryOutpatientMedicalRecords(dto).getMsg());
        open(dto.getOutpatientNo());
        saveRecord(dto.getOutpatientNo(), "咳嗽", "急性支气管炎");
        // After open and saveRecord, the visit information combines the record's complaint and
        // diagnosis with the seeded sex 1 and age 45.
        QueryVisitInformationVo visit = outMedicalRecordService.queryVisitInformation(dto).getData();
        assertEquals("咳嗽", visit.getChiefComplaint());
        assertEquals("急性支气管炎", visit.getDiagnosis().get(0).getDiagnosis());
        assertEquals("1", visit.getGender());
        assertEquals(45, visit.getAge());
        assertNotNull(visit.getCTime());
    }
}
