/*
 * Tests of the insurance prescription upload service, each starting from a fresh visit built in
 * visit(). That visit is a patient inserted through the mapper, an admission inserted with SQL,
 * medical-record calls made through MockMvc, and a two-drug prescription saved through the
 * prescription service. The prescription number returned by the save feeds the undo requests. The
 * tests then call the upload service directly: upload and repeat upload, undo and repeat undo,
 * validation messages, and the fast path that registers a visit and saves a prescription in one
 * call. Results are read from the response code and message, or straight from the tables.
 */
package com.eltavel.outpatient.web.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.FastPrescriptionDto;
import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.HsPrescriptionUploadDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 医保外流处方上传、撤销与极速开方：处方由测试经 savePrescription 开具，经医保平台替身（/hs、/hs/center）上传
 */
@SpringBootTest
@AutoConfigureMockMvc
class HsPrescriptionUploadServiceImplTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PatientMapper patientMapper;

    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Autowired
    private HsPrescriptionUploadServiceImpl hsPrescriptionUploadService;

    /**
     * Set in visit() before each test and read by upload() and by the fast-prescription mainId.
     */
    private String outpatientNo;

    /**
     * The number returned by savePrescription, which undo() sends as hiRxno.
     */
    private String prescriptionNo;

    /**
     * 参保人张三（替身医保数据里的 360102199001011234）就诊，病历诊断高血压，开西药处方
     */
    @BeforeEach
    void visit() throws Exception {
        // Eight characters of a random UUID keep the visit and record numbers unique per test. The
        // card number stays fixed because the described insurance data is keyed to it.
        String no = UUID.randomUUID().toString().substring(0, 8);
        outpatientNo = "MZ" + no;
        PatientEntity patient = new PatientEntity();
        patient.setTenantId(1);
        patient.setName("张三");
        patient.setSex("1");
        patient.setBirthday("1990-01-01");
        patient.setCardNo("360102199001011234");
        patient.setMedicalRecordNo("BL" + no);
        // The admission insert below reads patient.getId(), so it relies on this insert filling in
        // the generated key.
        patientMapper.insert(patient);
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, medical_record_no, patient_id, patient_name, patient_sex,"
                + " patient_age, patient_card_no, dept_id, dept_name, doctor_id, doctor_name, status, source, medical_type, reg_time, visit_time)"
                + " VALUES (1, ?, ?, ?, '张三', '1', 36, '360102199001011234', 1, '内科', 1, '张明', 2, '1', '1', NOW(), NOW())",
                outpatientNo, "BL" + no, patient.getId());
        // Both calls go through the controller with tenant and user headers. record stops the
        // setup unless the returned JSON code is "200".
        record("v1/queryOutpatientInformation", "{\"outpatientNo\":\"" + outpatientNo + "\"}");
        record("v1/updateOutpatientMedicalRecords", "{\"outpatientNo\":\"" + outpatientNo + "\",\"chiefComplaint\":\"头晕三天\","
                + "\"diagnosis\":[{\"diagnosticType\":2,\"isSusiected\":0,\"diagnosis\":\"原发性高血压\",\"icdCode\":\"I10.x00\","
                + "\"hsDiagnosis\":\"高血压\",\"hsIcdCode\":\"I10.x00\"}]}");
        SavePrescriptionDto dto = new SavePrescriptionDto();
        dto.setTenantId(1);
        dto.setOperatorId(1);
        dto.setOperatorName("张明");
        dto.setOutpatientNo(outpatientNo);
        dto.setPrescriptionType(1);
        dto.setPrescriptionClassifyType(1);
        dto.setTag("1");
        dto.setPharmacy(1);
        dto.setWarehouse("1");
        dto.setDiagCode("I10.x00");
        dto.setDiagName("原发性高血压");
        dto.setPrescribingDoctorId(1);
        dto.setPrescribingDoctorName("张明");
        dto.setPrescribingDepartmentId(1);
        dto.setPrescribingDepartmentName("内科");
        dto.setSource("1");
        dto.setDrugList(Arrays.asList(drug("1001", "阿莫西林胶囊", "2"), drug("1002", "布洛芬缓释胶囊", "1")));
        // Passing the message as the assertion text shows why a save failed. On success the data
        // is the new prescription number.
        ResponseData<?> saved = outPrescriptionService.savePrescription(dto);
        assertEquals("200", saved.getCode(), saved.getMsg());
        prescriptionNo = (String) saved.getData();
    }

    private void record(String path, String body) throws Exception {
        // The userName header is sent percent-encoded; the other headers are plain ids.
        mockMvc.perform(post("/outMedicalRecord/" + path).contentType(MediaType.APPLICATION_JSON)
                .header("tenantId", "1").header("userId", "1").header("userName", "%E5%BC%A0%E6%98%8E").content(body))
                .andExpect(jsonPath("$.code").value("200"));
    }

    private static SavePrescriptionDrugsDto drug(String drugNo, String name, String quantity) {
        SavePrescriptionDrugsDto d = new SavePrescriptionDrugsDto();
        d.setDrugNo(drugNo);
        d.setDrugName(name);
        d.setQuantity(new BigDecimal(quantity));
        d.setPharmacyId("1");
        d.setFrequencyCode("bid");
        d.setMedicationDays(3);
        return d;
    }

    /**
     * Returns a new object on each call so a test can alter one request without affecting the
     * others. The sign number is derived from the visit number, which makes it unique per test.
     */
    private HsPrescriptionUploadDto upload() {
        HsPrescriptionUploadDto dto = new HsPrescriptionUploadDto();
        dto.setTenantId(1);
        dto.setOutpatientNo(outpatientNo);
        dto.setMedType("11");
        dto.setSignNo("SIGN" + outpatientNo);
        return dto;
    }

    /**
     * Undo requests identify the prescription only by hiRxno.
     */
    private HsPrescriptionUploadDto undo() {
        HsPrescriptionUploadDto dto = new HsPrescriptionUploadDto();
        dto.setTenantId(1);
        dto.setHiRxno(prescriptionNo);
        return dto;
    }

    @Test
    void prescriptionIsUploadedAfterTheInsuranceVisitAndUndone() {
        // 医保挂号得到就诊ID后推送：替身核对人员编号与就诊记录、药品明细合计与处方金额
        ResponseData<?> uploaded = hsPrescriptionUploadService.uploadChk(upload());
        assertEquals("200", uploaded.getCode(), uploaded.getMsg());
        // A second upload for the same visit is refused, and the message names the prescription
        // already uploaded.
        assertEquals("处方已上传：" + prescriptionNo, hsPrescriptionUploadService.uploadChk(upload()).getMsg());

        // The first undo succeeds. Repeating it fails because no uploaded prescription remains.
        assertEquals("200", hsPrescriptionUploadService.undoPush(undo()).getCode());
        assertEquals("处方医保信息撤销失败", hsPrescriptionUploadService.undoPush(undo()).getMsg());

        // After a re-upload, rxUndo also withdraws it, and from then on both undo paths report
        // failure.
        assertEquals("200", hsPrescriptionUploadService.uploadChk(upload()).getCode());
        assertEquals("200", hsPrescriptionUploadService.rxUndo(undo()).getCode());
        assertEquals("处方医保信息撤销失败", hsPrescriptionUploadService.undoPush(undo()).getMsg());
        assertEquals("处方医保信息撤销失败", hsPrescriptionUploadService.rxUndo(undo()).getMsg());
    }

    @Test
    void uploadMistakesGiveTheCodesMessages() {
        HsPrescriptionUploadDto shop = upload();
        // Source type "2" needs a store code and name, which upload() never sets, so validation
        // stops with that message.
        shop.setSourceTypes("2");
        assertEquals("门店编码/门店名称不能为空！", hsPrescriptionUploadService.uploadChk(shop).getMsg());

        HsPrescriptionUploadDto unknown = upload();
        // This prescription number was never saved. The diagnosis fields are filled so that the
        // check reached is the missing prescription.
        unknown.setPrescriptionNo("CF" + outpatientNo);
        unknown.setDiagCode("I10.x00");
        unknown.setDiagName("原发性高血压");
        assertEquals("处方不存在!", hsPrescriptionUploadService.push(unknown).getMsg());
    }

    /**
     * 合法的随机身份证号（1960-1999 年出生），末位按国标校验码
     */
    private static String idCard() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Year 1960 to 1999, month 01 to 12, day 01 to 28, and a three-digit sequence together
        // give the 17 digits the checksum needs.
        String body = String.format("360102%d%02d%02d%03d", 1960 + r.nextInt(40), 1 + r.nextInt(12), 1 + r.nextInt(28), r.nextInt(1000));
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // The weighted digit sum modulo 11 indexes the check character. A remainder of 0 gives
        // '1', and a remainder of 2 gives 'X'.
        return body + "10X98765432".charAt(sum % 11);
    }

    @Test
    void fastPrescriptionRegistersAFreeVisitAndSavesThePrescription() {
        FastPrescriptionDto dto = new FastPrescriptionDto();
        String cardNo = idCard();
        dto.setPatientName("孙八");
        dto.setPatientAge("40");
        dto.setPatientSex("1");
        dto.setPatientCardNo(cardNo);
        dto.setPatientPhone("13700002222");
        dto.setPatientDeptId(1);
        dto.setPatientDeptName("内科");
        dto.setDoctorId(1);
        dto.setDoctorName("张明");
        dto.setSourceName("互联网医院");
        // Derived from the per-test visit number so the stored main_id can be matched to this
        // test.
        dto.setMainId("NH" + outpatientNo);
        FastPrescriptionDto.Drug amoxicillin = new FastPrescriptionDto.Drug();
        amoxicillin.setInternalCode("YP1001");
        amoxicillin.setQuantity(2);
        // The two totals add up to the 59.00 prescription amount expected below, and the
        // quantities 2 and 1 add up to 3.
        amoxicillin.setTotalPrice(new BigDecimal("37.00"));
        FastPrescriptionDto.Drug ibuprofen = new FastPrescriptionDto.Drug();
        ibuprofen.setInternalCode("YP1002");
        ibuprofen.setQuantity(1);
        ibuprofen.setTotalPrice(new BigDecimal("22.00"));
        dto.setDrugList(Arrays.asList(amoxicillin, ibuprofen));
        FastPrescriptionDto.Diag diag = new FastPrescriptionDto.Diag();
        diag.setDiagnosticType(2);
        dto.setDiagList(Collections.singletonList(diag));

        // Returns the new visit number, or null when the prescription cannot be made, as the
        // second call shows.
        String fastOutpatientNo = hsPrescriptionUploadService.fastPrescription(dto);

        Map<String, Object> visit = jdbcTemplate.queryForMap("SELECT a.patient_card_no, a.outpatient_type, pt.birthday FROM out_admission a"
                + " JOIN out_patient pt ON pt.id = a.patient_id WHERE a.outpatient_no = ?", fastOutpatientNo);
        assertEquals(cardNo, visit.get("patient_card_no"));
        assertEquals("316680", visit.get("outpatient_type"));
        // The birthday is expected to come from characters 6 to 13 of the card number, split into
        // year, month and day joined by hyphens.
        assertEquals(cardNo.substring(6, 10) + "-" + cardNo.substring(10, 12) + "-" + cardNo.substring(12, 14), visit.get("birthday"));
        Map<String, Object> prescription = jdbcTemplate.queryForMap("SELECT prescription_no, prescription_type, total_prescription_amount,"
                + " total_drug_quantity, source, main_id FROM out_prescription WHERE outpatient_no = ?", fastOutpatientNo);
        // Type, amount, quantity, source name and mainId are checked as one string.
        // stripTrailingZeros makes a stored 3.00 compare as "3".
        assertEquals("1 59.00 3 互联网医院 NH" + outpatientNo, prescription.get("prescription_type") + " " + prescription.get("total_prescription_amount")
                + " " + new BigDecimal(prescription.get("total_drug_quantity").toString()).stripTrailingZeros().toPlainString()
                + " " + prescription.get("source") + " " + prescription.get("main_id"));
        // Rows are ordered by id, so they follow the request's drug order. Usage, units and days
        // come from the stored drug rows, while the amounts match the request totals.
        List<String> drugs = jdbcTemplate.queryForList("SELECT CONCAT(drug_name, ' ', drug_usage, ' ', dose_unit, ' ', quantity_unit, ' ',"
                + " medication_days, ' ', total_drug_amount) FROM out_prescription_drug WHERE prescription_no = ? ORDER BY id",
                String.class, prescription.get("prescription_no"));
        assertEquals("阿莫西林胶囊 口服 g 盒 24 37.00|布洛芬缓释胶囊 口服 g 盒 20 22.00", drugs.stream().collect(Collectors.joining("|")));

        // 系统目录中查不到的内部编码：不开方，挂号与处方一并撤回
        String otherCardNo = idCard();
        // A new card number keeps the count below from seeing the first, successful registration.
        dto.setPatientCardNo(otherCardNo);
        ibuprofen.setInternalCode("YP" + outpatientNo);
        assertNull(hsPrescriptionUploadService.fastPrescription(dto));
        // A count of zero for this card shows that the registration made during the failed call
        // did not persist.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_admission WHERE patient_card_no = ?", Integer.class, otherCardNo));
    }
}
