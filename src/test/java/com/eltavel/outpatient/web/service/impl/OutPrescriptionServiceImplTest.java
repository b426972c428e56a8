/*
 * Integration tests for the outpatient prescription service, run inside the full Spring Boot
 * context against a real database, the system service client and a RocketMQ broker. Before each
 * test, visit() inserts a fresh patient, admission, medical record and diagnosis under a random
 * number, so every test works on its own visit. The helpers build prescription requests, save them
 * and read results back through raw SQL, mappers and the system service client. Each test writes
 * prescriptions and drives them through checking, review, payment, archiving, dispensing,
 * withdrawal, refund, voiding or deletion. It then checks amounts, order states, operation
 * records, stock levels and broker messages.
 */
package com.eltavel.outpatient.web.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryWesternMedicinePrescriptionDto;
import com.eltavel.outpatient.api.dto.medicalRecord.WisQueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.dto.netHospital.NetPrescriptionDto;
import com.eltavel.outpatient.api.dto.netHospital.PatientInfoDto;
import com.eltavel.outpatient.api.dto.netHospital.PrescriptionsDTO;
import com.eltavel.outpatient.api.dto.netHospital.QueryDTO;
import com.eltavel.outpatient.api.dto.prescription.CheckObtainDrugDto;
import com.eltavel.outpatient.api.dto.prescription.OnlinePrescriptionCheckDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.VoidPrescriptionDto;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.prescription.OutTisaneUpdatePrescription;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionHistoryVo;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionInfoVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.QueryWesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WisPrescriptionHistoryVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 替身 stubs/data.json 的药品：1001 阿莫西林胶囊 18.50 元、1002 布洛芬缓释胶囊 22.00 元（西药，类型 1）、
 * 2001 板蓝根颗粒 16.80 元（类型 2），均在 1 号药房；3001 黄芪 0.12 元/克在 2 号药房；医生 1 张明为主治医师
 */
@SpringBootTest
@AutoConfigureMockMvc
class OutPrescriptionServiceImplTest {

    @Autowired
    private OutPrescriptionServiceImpl outPrescriptionService;

    /**
     * Used only to read stock and the outbound status from the system service, so the tests see
     * the same inventory that the service under test changes.
     */
    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private PatientMapper patientMapper;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private OutOrderMapper outOrderMapper;

    /**
     * Used for the visit setup rows, for payment rows and for reading single prescription columns
     * without going through the entity mappers.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Eight random characters from a UUID, reset by visit() before each test; they build the
     * outpatient, medical record, main and consumer group names, so tests never share a visit.
     */
    private String no;

    private String outpatientNo;

    /**
     * Generated key of the patient row, read back from the entity after insert and reused in the
     * SQL inserts and patient queries.
     */
    private Integer patientId;

    @BeforeEach
    void visit() {
        // Only the first eight hex characters are kept, so collisions between runs are possible
        // but unlikely.
        no = UUID.randomUUID().toString().substring(0, 8);
        outpatientNo = "MZ" + no;
        PatientEntity patient = new PatientEntity();
        patient.setTenantId(1);
        patient.setName("周七");
        patient.setSex("1");
        patient.setAge(45);
        patient.setBirthday("1980-03-04");
        patient.setPhone("13800000000");
        patient.setContactsAddressDetail("东湖区八一大道1号");
        patient.setCardNo("360102198003041234");
        patient.setMedicalRecordNo("BL" + no);
        // The patient must exist before the admission row, because the admission and record
        // inserts below take its id.
        patientMapper.insert(patient);
        patientId = patient.getId();
        // The admission is written directly with source '2' and status 2, matching the source that
        // prescription() sets, so the visit is found when prescriptions are saved against it.
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, medical_record_no, patient_id, patient_name, patient_sex,"
                + " patient_age, patient_card_no, dept_id, dept_name, doctor_id, doctor_name, status, source, reg_time, visit_time)"
                + " VALUES (1, ?, ?, ?, '周七', '1', 45, '360102198003041234', 1, '内科', 1, '张明', 2, '2', NOW(), NOW())",
                outpatientNo, "BL" + no, patientId);
        // The present history text in this record is what buildPrescriptionParameter later sends
        // as DRUG_HISTORY in the first test.
        jdbcTemplate.update("INSERT INTO out_medical_record (tenant_id, patient_id, patient_name, outpatient_no, status, source_hospital,"
                + " present_medical_history) VALUES (1, ?, '周七', ?, '1', '本院', '咽痛三天')", patientId, outpatientNo);
        // This diagnosis row is what the doctor and history queries later report as the diagnosis.
        jdbcTemplate.update("INSERT INTO out_medical_record_diagnosis (tenant_id, patient_id, outpatient_no, medical_diagnosis_type,"
                + " diagnostic_type, is_susiected, diagnosis, icd_code) VALUES (1, ?, ?, 1, 2, 0, '急性咽炎', 'J02.900')", patientId, outpatientNo);
    }

    /**
     * Drug names keyed by drug code, filled once for the whole class; drug() looks names up here,
     * so a code missing from the map gives a null drug name.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("1001", "阿莫西林胶囊");
        NAMES.put("1002", "布洛芬缓释胶囊");
        NAMES.put("2001", "板蓝根颗粒");
        NAMES.put("3001", "黄芪");
    }

    /**
     * Builds one drug line; the quantity is taken as a string so the BigDecimal keeps the exact
     * decimal, for example "2" times 18.50 gives 37.00. Every line gets the same single dose,
     * frequency code and pharmacy "1", so tests change only the fields they care about.
     */
    private SavePrescriptionDrugsDto drug(String drugNo, String quantity, int days) {
        SavePrescriptionDrugsDto drug = new SavePrescriptionDrugsDto();
        drug.setDrugNo(drugNo);
        drug.setDrugName(NAMES.get(drugNo));
        drug.setQuantity(new BigDecimal(quantity));
        drug.setSingleDose(new BigDecimal("0.5"));
        drug.setFrequencyCode("tid");
        drug.setMedicationDays(days);
        drug.setPharmacyId("1");
        return drug;
    }

    /**
     * Fills the shared header of a save request for the current visit: tenant 1, operator and
     * prescribing doctor 1, department 1, type 1, classify type 1 and source "2". The drugs are
     * copied into a new ArrayList because Arrays.asList alone gives a fixed-size list.
     */
    private SavePrescriptionDto prescription(SavePrescriptionDrugsDto... drugs) {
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
        dto.setPrescribingDoctorId(1);
        dto.setPrescribingDoctorName("张明");
        dto.setPrescribingDepartmentId(1);
        dto.setPrescribingDepartmentName("内科");
        dto.setDiagName("急性咽炎");
        dto.setSource("2");
        dto.setDrugList(new ArrayList<>(Arrays.asList(drugs)));
        return dto;
    }

    /**
     * Fails the test with the service's own message unless the code is "200". It then returns the
     * data as the prescription number; for a mixed request that is split into several
     * prescriptions, it is one of them.
     */
    private String save(SavePrescriptionDto dto) {
        ResponseData<?> response = outPrescriptionService.savePrescription(dto);
        assertEquals("200", response.getCode(), response.getMsg());
        return (String) response.getData();
    }

    /**
     * 本次就诊中开了该药品的有效处方号
     */
    private String prescriptionOf(String drugNo) {
        // DISTINCT collapses several drug rows of one prescription into one number. queryForObject
        // throws when no row or more than one row matches, so a drug must sit on exactly one
        // active prescription (drug status 1, prescription status 1) of this visit.
        return jdbcTemplate.queryForObject("SELECT DISTINCT d.prescription_no FROM out_prescription_drug d JOIN out_prescription p"
                + " ON p.prescription_no = d.prescription_no WHERE d.outpatient_no = ? AND d.drug_no = ? AND d.status = 1"
                + " AND p.prescription_status = 1", String.class, outpatientNo, drugNo);
    }

    /**
     * Reads one column of a prescription as whatever type the JDBC driver returns, which is why
     * amounts are cast to BigDecimal and ids to Number by the callers.
     */
    private Object column(String column, String prescriptionNo) {
        return jdbcTemplate.queryForObject("SELECT " + column + " FROM out_prescription WHERE prescription_no = ?", Object.class, prescriptionNo);
    }

    private OutOrder order(String prescriptionNo) {
        // Orders by id descending so the newest order of the prescription is returned; get(0)
        // throws when the prescription has no order.
        return outOrderMapper.selectList(Wrappers.<OutOrder>lambdaQuery()
                .eq(OutOrder::getPrescriptionNo, prescriptionNo).orderByDesc(OutOrder::getId)).get(0);
    }

    private List<String> records(String prescriptionNo) {
        // Ordering by id returns the operation descriptions in the order they were written, which
        // the tests compare as whole lists.
        return jdbcTemplate.queryForList("SELECT operation_description FROM out_prescription_record WHERE prescription_no = ? ORDER BY id",
                String.class, prescriptionNo);
    }

    /**
     * 按微信支付收讫：订单已支付，并写缴费单与支付流水
     */
    private void pay(String prescriptionNo) {
        // Marks the newest order as paid with status 20 and sets the paid amount equal to the
        // order amount. It then adds the payment and payment record rows, with payment method 1
        // and settlement method 1, that the detail and history queries read back.
        OutOrder order = order(prescriptionNo);
        // The payment number is derived from the order number, so each order gets its own payment
        // rows.
        String payOrderNo = "ZF" + order.getOrderNo();
        jdbcTemplate.update("UPDATE out_order SET payment_status = 20, pay_order_no = ?, actual_payment = amount WHERE id = ?", payOrderNo, order.getId());
        jdbcTemplate.update("INSERT INTO out_order_payment (tenant_id, pay_order_no, outpatient_no, patient_id, patient_name, amount, actual_payment,"
                + " payment_method, payment_type, settlement_method, payment_status, payment_time, status) VALUES (1, ?, ?, ?, '周七', ?, ?, 1, 2, 1, 20, NOW(), 1)",
                payOrderNo, outpatientNo, patientId, order.getAmount(), order.getAmount());
        jdbcTemplate.update("INSERT INTO out_order_payment_record (pay_order_no, order_no, patient_name, operation_type, amount, actual_payment,"
                + " payment_method, payment_type, settlement_method, payment_status, delivery_status, payment_time, status)"
                + " VALUES (?, ?, '周七', 1, ?, ?, 1, 2, 1, 20, 1, NOW(), 1)", payOrderNo, order.getOrderNo(), order.getAmount(), order.getAmount());
    }

    /**
     * Asks the system service for the actual inventory of one drug code in warehouse "1". Only the
     * first returned entry is read, which is enough because exactly one id is sent.
     */
    private int stock(String drugId) {
        SysEasyEntity entity = new SysEasyEntity();
        entity.setIds(new String[]{drugId});
        entity.setWarehouse("1");
        return sysServiceFeign.sysDrugPharmacyOutSearchByIds(entity, "1").getData().get(0).getActualInventory();
    }

    private String outboundStatus(String prescriptionNo) {
        SysEasyEntity entity = new SysEasyEntity();
        entity.setId(prescriptionNo);
        // The response data is turned into JSON and parsed back, so its "status" field can be read
        // without knowing the data's concrete type.
        return JSON.parseObject(JSON.toJSONString(sysServiceFeign.sysDrugPharmacyOutSelectByPrescriptionId(entity).getData())).getString("status");
    }

    private AdmissionEntity admission() {
        // selectOne expects a single admission for the outpatient number; visit() inserts exactly
        // one per test.
        return admissionMapper.selectOne(Wrappers.<AdmissionEntity>lambdaQuery().eq(AdmissionEntity::getOutpatientNo, outpatientNo));
    }

    /**
     * Builds a request for one prescription number with a fixed operator. Passing null gives a
     * request that other tests fill with an operator id or outpatient number for list queries.
     */
    private OutPrescriptionDto byNo(String prescriptionNo) {
        OutPrescriptionDto dto = new OutPrescriptionDto();
        dto.setTenantId(1);
        dto.setOperatorId(1);
        dto.setOperatorName("李药师");
        dto.setPrescriptionNo(prescriptionNo);
        return dto;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "59.00" matches 59.0 or 59.000 from the database, where
        // assertEquals on BigDecimal would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    @Test
    void prescriptionsAreWrittenByTypeChangedReviewedAndDeleted() {
        // Stock is read before saving because writing a prescription already lowers it, so later
        // checks compare against these starting values.
        int amoxicillin = stock("1001");
        int ibuprofen = stock("1002");
        int isatis = stock("2001");
        SavePrescriptionDto first = prescription(drug("1001", "2", 3), drug("1002", "1", 3), drug("2001", "3", 3));
        // The main id ties both split prescriptions together so deletePrescriptionsByMainId can
        // later remove the one left.
        first.setMainId("NH" + no);
        // The two western drugs (type 1) and the granules (type 2) are saved in one call. They
        // must come back as two prescriptions, and the call returns just one of their numbers.
        String last = save(first);
        String western = prescriptionOf("1001");
        String patent = prescriptionOf("2001");
        assertTrue(Arrays.asList(western, patent).contains(last));
        assertEquals(western, prescriptionOf("1002"));
        // Worked amount: 2 × 18.50 + 1 × 22.00 = 59.00 for the western prescription, and 3 × 16.80
        // = 50.40 for the granules below.
        assertAmount("59.00", (BigDecimal) column("total_prescription_amount", western));
        assertAmount("50.40", (BigDecimal) column("total_prescription_amount", patent));
        assertEquals("20", order(western).getOrderType());
        assertAmount("59.00", order(western).getAmount());
        // 按类型拆开的每张处方各自提交合理用药
        for (String each : Arrays.asList(western, patent)) {
            assertTrue(String.valueOf(column("rational_code", each)).startsWith("HL"), each);
            assertEquals(1, column("rational_medication_status", each));
        }
        // Each split prescription must have its own rational-use code, not a shared one.
        assertNotEquals(column("rational_code", western), column("rational_code", patent));
        assertEquals(Collections.singletonList("开具处方"), records(western));
        assertEquals(Arrays.asList(amoxicillin - 2, ibuprofen - 1, isatis - 3), Arrays.asList(stock("1001"), stock("1002"), stock("2001")));

        // This request is only used to build the rational-use parameters and is never saved. The
        // internal code must come out as DRUG_LO_ID, and the outpatient number as PATIENT_PRES_ID.
        SavePrescriptionDto check = prescription(drug("1001", "2", 3));
        check.getDrugList().get(0).setInternalCode("YP1001");
        JSONObject request = JSON.parseObject(outPrescriptionService.buildPrescriptionParameter(check, admission()).getData());
        assertEquals("YP1001", request.getJSONArray("advices").getJSONObject(0).getString("DRUG_LO_ID"));
        assertEquals(outpatientNo, request.getJSONObject("patient").getString("PATIENT_PRES_ID"));
        // The patient name, sex code "1" shown as male, and the present history from visit() are
        // joined into one string, so a single assertion checks all three patient fields.
        assertEquals("周七/男/咽痛三天", request.getJSONObject("patient").getString("NAME") + "/" + request.getJSONObject("patient").getString("GENDER")
                + "/" + request.getJSONObject("patient").getString("DRUG_HISTORY"));
        assertEquals("张明", request.getJSONObject("doctor").getString("NAME"));

        // Setting the existing prescription number turns the save into a change. The new list has
        // only amoxicillin, so the amount becomes 4 × 18.50 = 74.00.
        SavePrescriptionDto change = prescription(drug("1001", "4", 3));
        change.setPrescriptionNo(western);
        assertEquals(western, save(change));
        assertAmount("74.00", (BigDecimal) column("total_prescription_amount", western));
        // Amoxicillin drops by 4 in total rather than 2 + 4, and ibuprofen returns to its start,
        // which shows a change replaces the old quantities instead of adding to them.
        assertEquals(Arrays.asList(amoxicillin - 4, ibuprofen), Arrays.asList(stock("1001"), stock("1002")));
        assertEquals(Arrays.asList("开具处方", "修改处方"), records(western));

        OutPrescription examine = new OutPrescription();
        examine.setPrescriptionNo(western);
        examine.setExamineStatus(1);
        assertEquals("200", outPrescriptionService.updateExamineStatus(examine).getCode());
        assertEquals(1, column("examine_status", western));
        NetPrescriptionDto review = new NetPrescriptionDto();
        review.setPrescriptionNo(western);
        review.setPrescriptionAuditStatus(1);
        review.setReviewerName("李审方");
        // updatePrescription returns the number of updated rows, so 1 means the review landed on
        // exactly this prescription.
        assertEquals(1, outPrescriptionService.updatePrescription(review));
        assertEquals("李审方", column("reviewer_name", western));

        assertEquals("删除完成!", outPrescriptionService.deletePrescriptionsByNo(byNo(western)).getData());
        // Deletion is a soft one: the prescription status goes to 0 and the rational-use status to
        // -1, the order takes status 3, and amoxicillin stock returns to its value before the
        // first save.
        assertEquals(0, column("prescription_status", western));
        assertEquals(-1, column("rational_medication_status", western));
        assertEquals(3, order(western).getStatus());
        assertEquals(amoxicillin, stock("1001"));
        // Only the main id matters here; the western prescription is already deleted, so this call
        // leaves the granules prescription as the one to delete.
        OutPrescriptionDto byMain = byNo("NH" + no);
        assertEquals("200", outPrescriptionService.deletePrescriptionsByMainId(byMain).getCode());
        assertEquals(0, column("prescription_status", patent));
        assertEquals(isatis, stock("2001"));
        assertEquals(Arrays.asList("开具处方", "删除处方"), records(patent));
    }

    @Test
    void unpaidPrescriptionIssuedBeforeTheDateIsVoided() throws Exception {
        int amoxicillin = stock("1001");
        String prescriptionNo = save(prescription(drug("1001", "5", 3)));
        String patent = save(prescription(drug("2001", "1", 3)));
        assertEquals(amoxicillin - 5, stock("1001"));
        // Backdating only the first prescription puts it before the void date set below, while the
        // second, created now, stays after it.
        jdbcTemplate.update("UPDATE out_prescription SET create_time = '2001-01-01 08:00:00' WHERE prescription_no = ?", prescriptionNo);
        OutpatientInfomationDto visit = new OutpatientInfomationDto();
        visit.setTenantId(1);
        visit.setOutpatientNo(outpatientNo);
        // Taken before archiving, so the broker search starts at messages stored from this moment
        // on.
        long since = System.currentTimeMillis();
        // The first archive call reports two archived prescriptions. The second reports none, so
        // archiving the same visit twice does not archive again.
        assertEquals(2, outPrescriptionService.prescriptionArchiving(visit));
        assertEquals(0, outPrescriptionService.prescriptionArchiving(visit));
        for (String archived : Arrays.asList(prescriptionNo, patent)) {
            assertTrue(prescriptionMessageReachedBroker(since, archived, "\"prescriptionStatusName\":\"已归档\""), "归档消息未到达 RocketMQ");
        }
        // 剂型字典里没有的剂型也照样作废
        jdbcTemplate.update("UPDATE out_prescription_drug SET dosage_form = '9' WHERE prescription_no = ?", prescriptionNo);
        VoidPrescriptionDto dto = new VoidPrescriptionDto();
        dto.setTenantId(1);
        // The cut-off is one day after the backdated creation time, so only the first prescription
        // qualifies; the second keeps its status.
        dto.setVoidDate("2001-01-02 00:00:00");
        outPrescriptionService.voidPrescriptionByDate(dto);
        // The voided prescription gets status 3 and its order status 2, its five capsules return
        // to stock, and a void record follows the archive record.
        assertEquals(3, column("prescription_status", prescriptionNo));
        assertEquals(2, order(prescriptionNo).getStatus());
        assertEquals(amoxicillin, stock("1001"));
        assertEquals(Arrays.asList("开具处方", "处方归档", "作废处方"), records(prescriptionNo));
    }

    @Test
    void writtenPrescriptionIsFoundByEveryQuery() {
        String prescriptionNo = save(prescription(drug("1001", "2", 3), drug("1002", "1", 3)));
        QueryPrescriptionsVo byNo = outPrescriptionService.queryPrescriptionsByNo(byNo(prescriptionNo)).getData();
        assertEquals(order(prescriptionNo).getOrderNo(), byNo.getOrderNo());
        // 剩余支付时间：开方后 48 小时
        assertTrue(byNo.getExpirationDate().startsWith("47:5"), byNo.getExpirationDate());
        pay(prescriptionNo);
        // Once paid, the lookup by number no longer reports an order number.
        assertNull(outPrescriptionService.queryPrescriptionsByNo(byNo(prescriptionNo)).getData().getOrderNo());

        OutpatientInfomationDto visit = new OutpatientInfomationDto();
        visit.setTenantId(1);
        visit.setOutpatientNo(outpatientNo);
        QueryWesternMedicinePrescriptionsVo ofVisit = outPrescriptionService.queryPrescriptions(visit).getData();
        // 2 × 18.50 + 1 × 22.00 = 59.00, and both drug lines stay on one prescription because both
        // are type 1.
        assertAmount("59.00", ofVisit.getTotalPrescriptionAmount());
        assertEquals(2, ofVisit.getPrescriptionList().get(0).getDrugList().size());
        // Payment status 20 here is the value pay() wrote to the order.
        assertEquals(20, ofVisit.getPrescriptionList().get(0).getPaymentStatus());
        PatientInfoDto patient = new PatientInfoDto();
        patient.setTenantId(1);
        patient.setPatientId(patientId);
        ResponseData<?> ofPatient = outPrescriptionService.queryPrescriptionsByPatientId(patient);
        assertAmount("59.00", ((QueryWesternMedicinePrescriptionsVo) ofPatient.getData()).getTotalPrescriptionAmount());
        assertEquals(Collections.singletonList(prescriptionNo), outPrescriptionService.queryPrescriptionsList(patient).stream()
                .map(v -> v.getPrescriptionNo()).collect(Collectors.toList()));

        PrescriptionInfoVo info = outPrescriptionService.queryPrescriptionInfo(prescriptionNo).getData();
        assertAmount("59.00", info.getAmount());
        // Payment method 1 from pay() must show as the expected method text, and doctor 1 must
        // show the title listed in the class comment.
        assertEquals("微信支付/主治医师/2", info.getPaymentMethodDesc() + "/" + info.getPrescribingDoctorTitle() + "/" + info.getDrugList().size());
        PrescriptionInfoVo jskf = (PrescriptionInfoVo) outPrescriptionService.queryPrescriptionsByJSKFNo(prescriptionNo).getData();
        assertEquals("主治医师/2", jskf.getPrescribingDoctorTitle() + "/" + jskf.getDrugList().size());

        PrescriptionsDTO doctor = new PrescriptionsDTO();
        doctor.setTenantId(1);
        doctor.setDoctorId(1);
        assertTrue(outPrescriptionService.queryPrescriptionsByDoctorId(doctor).stream().anyMatch(v -> prescriptionNo.equals(v.getPrescriptionNo())));
        OutPrescriptionDto mine = byNo(null);
        mine.setOperatorId(1);
        // A page size of 1000 leaves room for the doctor's prescriptions from other tests; the
        // patient name comes back as its first character followed by an asterisk.
        assertTrue(outPrescriptionService.queryPrescriptionByDoctor(new Page<>(1, 1000), mine).getRecords().stream()
                .anyMatch(v -> prescriptionNo.equals(v.getPrescriptionNo()) && "周*".equals(v.getPatientName()) && "急性咽炎".equals(v.getDiagnosis())));
        OutPrescriptionDto ofOutpatient = byNo(null);
        ofOutpatient.setOutpatientNo(outpatientNo);
        assertEquals(Collections.singletonList(prescriptionNo), outPrescriptionService.queryPrescriptionSelect(new Page<>(1, 10), ofOutpatient)
                .getRecords().stream().map(OutPrescription::getPrescriptionNo).collect(Collectors.toList()));
        // The drugs of the outpatient are listed with ibuprofen first, and the masked patient name
        // appears on each line.
        assertEquals(Arrays.asList("周*/布洛芬缓释胶囊", "周*/阿莫西林胶囊"), outPrescriptionService.queryPatientDrugByOutpatient(new Page<>(1, 10), ofOutpatient)
                .getRecords().stream().map(v -> v.getName() + "/" + v.getDrugName()).collect(Collectors.toList()));

        QueryWesternMedicinePrescriptionDto waiting = new QueryWesternMedicinePrescriptionDto();
        waiting.setTenantId(1);
        assertTrue(outPrescriptionService.queryWesternMedicine(waiting).getData().stream()
                .anyMatch(v -> prescriptionNo.equals(v.getPrescriptionNo()) && "周*".equals(v.getPatientName())));

        QueryDTO drugs = new QueryDTO();
        drugs.setPatientId(patientId);
        // Both drug lines must carry an issue time, which pay() does not set directly.
        assertEquals(2, outPrescriptionService.pageList(new Page<>(1, 10), drugs).getRecords().stream().filter(v -> v.getIssueTime() != null).count());
        // Looked up by drug code, the patient must appear together with the phone number stored in
        // visit().
        assertTrue(outPrescriptionService.selectPatientList("1001").stream().anyMatch(v -> patientId.equals(v.getPatientId())
                && "13800000000".equals(v.getPhone())));

        QueryHistoricalPrescriptionListDto history = new QueryHistoricalPrescriptionListDto();
        history.setTenantId(1);
        history.setPatientId(patientId);
        history.setCurrent(1);
        history.setSize(10);
        PrescriptionHistoryVo past = outPrescriptionService.queryHistoricalPrescriptionList(history).getData().getRecords().get(0);
        assertEquals("急性咽炎", past.getDiagnosis().get(0).getDiagnosis());
        // History lines carry the current stock, so they must equal a fresh stock read for the
        // same drug.
        assertEquals(stock("1001"), past.getDrugList().get(0).getActualInventory());
        WisQueryHistoricalPrescriptionListDto wisdom = new WisQueryHistoricalPrescriptionListDto();
        wisdom.setTenantId(1);
        wisdom.setPatientId(patientId);
        wisdom.setPaymentStatus(20);
        WisPrescriptionHistoryVo wis = outPrescriptionService.wisdomQueryHistoricalPrescriptionList(wisdom).getData().get(0);
        // The history filtered by payment status 20 gives sex code "1" as "M", the age stored in
        // visit(), and the settlement method 1 that pay() wrote.
        assertEquals("周七/M/45/1", wis.getName() + "/" + wis.getSex() + "/" + wis.getAge() + "/" + wis.getDrugList().get(0).getSettlementMethod());
    }

    @Test
    void stockGoesDownOnWritingAndBackOnWithdrawalOrRefund() {
        int amoxicillin = stock("1001");
        // Amoxicillin is given 14 medication days so the repeat-purchase check below can report
        // that span.
        String prescriptionNo = save(prescription(drug("1001", "2", 14), drug("1002", "1", 3)));
        assertEquals(amoxicillin - 2, stock("1001"));
        // Dispensing is refused before payment, and stock stays lowered from the save.
        assertEquals("未收费，不能发药!", outPrescriptionService.dispenseMedicine(byNo(prescriptionNo)).getMsg());
        pay(prescriptionNo);

        CheckObtainDrugDto again = new CheckObtainDrugDto();
        again.setTenantId(1);
        again.setPatientId(patientId);
        again.setDrugId("YP1001");
        // After payment, asking again for amoxicillin within its 14 days yields the
        // repeat-purchase warning. Ibuprofen, with 3 days, passes with code "200".
        assertTrue(outPrescriptionService.checkObtainDrug(again).getMsg().endsWith("购买了阿莫西林胶囊,用药天数14,请勿重复购药"));
        again.setDrugId("YP1002");
        assertEquals("200", outPrescriptionService.checkObtainDrug(again).getCode());
        QueryDTO bought = new QueryDTO();
        bought.setPatientId(patientId);
        assertEquals(Arrays.asList("1001", "1002"), outPrescriptionService.purchaseMedicine(bought).stream().map(v -> v.getKey()).sorted()
                .collect(Collectors.toList()));
        OutpatientInfomationDto visit = new OutpatientInfomationDto();
        visit.setTenantId(1);
        visit.setOutpatientNo(outpatientNo);
        List<WesternMedicinePrescriptionsVo> list = outPrescriptionService.queryPrescriptions(visit).getData().getPrescriptionList();
        // The inventory is written into the returned lists in place, so the list itself is read
        // afterwards.
        outPrescriptionService.setDrugPharmacySimpleInventory(list, 1);
        assertEquals(amoxicillin - 2, list.get(0).getDrugList().get(0).getActualInventory());

        // Dispensing below needs the prescription to appear in the waiting list, which it does
        // after archiving.
        assertEquals(1, outPrescriptionService.prescriptionArchiving(visit));
        QueryWesternMedicinePrescriptionDto waiting = new QueryWesternMedicinePrescriptionDto();
        waiting.setTenantId(1);
        waiting.setKeyword(prescriptionNo);
        assertEquals(1, outPrescriptionService.queryWesternMedicine(waiting).getData().size());
        assertEquals("发药完成！", outPrescriptionService.dispenseMedicine(byNo(prescriptionNo)).getData());
        assertEquals(2, order(prescriptionNo).getDeliveryStatus());
        assertEquals("2", outboundStatus(prescriptionNo));
        // Dispensing leaves stock unchanged because it was already taken when the prescription was
        // written.
        assertEquals(amoxicillin - 2, stock("1001"));
        assertEquals("退药完成！", outPrescriptionService.withdrawalOfMedication(byNo(prescriptionNo)).getData());
        assertEquals(3, order(prescriptionNo).getDeliveryStatus());
        assertEquals(amoxicillin, stock("1001"));
        assertEquals(Arrays.asList("开具处方", "处方归档", "发药", "退药"), records(prescriptionNo));

        // After withdrawal the rational-use status is -1, the same value deletion sets.
        assertEquals(-1, column("rational_medication_status", prescriptionNo));

        String refunded = save(prescription(drug("1001", "3", 3)));
        assertEquals(1, column("rational_medication_status", refunded));
        // The prescription, its drug rows and the admission are loaded fresh from the database
        // before withdrawing the rational-use submission, and the status drops from 1 to -1.
        outPrescriptionService.deleteRationDrugUse(outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                .eq(OutPrescription::getPrescriptionNo, refunded)), outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                .eq(OutPrescriptionDrug::getPrescriptionNo, refunded)), admission());
        assertEquals(-1, column("rational_medication_status", refunded));
        pay(refunded);
        assertEquals(amoxicillin - 3, stock("1001"));
        // The refund path takes the tenant, the paid orders, an operator name and a number, and it
        // restores the three capsules.
        assertEquals("退款回退药品库存完成!", outPrescriptionService.returnOfDrugInventoryQuantity(1, Collections.singletonList(order(refunded)),
                "收费员", 9).getData());
        assertEquals(amoxicillin, stock("1001"));
        // The refund is recorded as a withdrawal, and there is no archive entry because this
        // prescription was never archived.
        assertEquals(Arrays.asList("开具处方", "退药"), records(refunded));
    }

    @Test
    void prescriptionIsCheckedReviewedPushedAndAnnounced() throws Exception {
        // The same drug twice is rejected as duplicate use, while two different drugs pass.
        ResponseData<RationDrugUseVo> twice = outPrescriptionService.checkPrescription(prescription(drug("1001", "1", 3), drug("1001", "1", 3)));
        assertEquals("合理用药审核不通过", twice.getMsg());
        assertEquals("重复用药", JSON.parseObject(JSON.toJSONString(twice.getData().getDataListInfoList().get(0).getCheck_info_list().get(0)))
                .getString("CHECK_TYPE"));
        assertEquals("200", outPrescriptionService.checkPrescription(prescription(drug("1001", "1", 3), drug("1002", "1", 3))).getCode());

        SavePrescriptionDto online = prescription(drug("1002", "1", 3));
        // Source "1" makes it an online prescription: it enters the check list, and
        // onlinePrescriptionCheck accepts it only once.
        online.setSource("1");
        String onlineNo = save(online);
        assertTrue(outPrescriptionService.queryPrescriptionCheckList().stream().anyMatch(v -> onlineNo.equals(v.getPrescriptionNo())));
        OnlinePrescriptionCheckDto audit = new OnlinePrescriptionCheckDto();
        audit.setPrescriptionNo(onlineNo);
        audit.setPrescriptionAuditStatus(1);
        audit.setReviewerName("李审方");
        assertEquals(1, outPrescriptionService.onlinePrescriptionCheck(audit).getData());
        assertEquals("李审方", column("reviewer_name", onlineNo));
        // A second audit of the same prescription is refused, and the prescription then leaves the
        // check list.
        assertEquals("该处方已审核!", outPrescriptionService.onlinePrescriptionCheck(audit).getMsg());
        assertTrue(outPrescriptionService.queryPrescriptionCheckList().stream().noneMatch(v -> onlineNo.equals(v.getPrescriptionNo())));

        // Herbal line of 10 units for 7 days in pharmacy "2"; with dosage "7" the amount is 10 × 7
        // × 0.12 = 8.40.
        SavePrescriptionDrugsDto astragalus = drug("3001", "10", 7);
        astragalus.setPharmacyId("2");
        SavePrescriptionDto tisane = prescription(astragalus);
        tisane.setPrescriptionType(2);
        tisane.setPrescriptionClassifyType(3);
        tisane.setDosage("7");
        tisane.setDailyFrequency("2");
        tisane.setUsageName("水煎服");
        // Taken before saving, so both the prescription message and the later audit message fall
        // after the search start.
        long since = System.currentTimeMillis();
        String tisaneNo = save(tisane);
        assertAmount("8.40", (BigDecimal) column("total_prescription_amount", tisaneNo));
        OutTisaneUpdatePrescription review = new OutTisaneUpdatePrescription();
        review.setId(((Number) column("id", tisaneNo)).intValue());
        review.setTenantId(1);
        review.setPrescriptionNo(tisaneNo);
        review.setPrescriptionAuditStatus(1);
        outPrescriptionService.queryPrescriptionTisaneReview(review);
        // 代煎平台替身没有收货地址和电话时拒收
        String answer = outPrescriptionService.pushPrescription(tisaneNo, 1);
        JSONObject pushed = JSON.parseObject(answer);
        // The total weight reported back is 10 × 7 = 70, matching the herbal quantity times the
        // dosage count.
        assertEquals("0/70", pushed.getString("dhy_error_code") + "/" + pushed.getBigDecimal("totalweight").stripTrailingZeros().toPlainString());
        assertEquals("1", column("push_flag", tisaneNo));
        // The raw answer text is stored unchanged in push_result, so it must equal the returned
        // string exactly.
        assertEquals(answer, column("push_result", tisaneNo));
        assertEquals(15, order(tisaneNo).getDeliveryStatus());

        assertTrue(prescriptionMessageReachedBroker(since, tisaneNo), "处方消息未到达 RocketMQ");
        assertTrue(prescriptionMessageReachedBroker(since, tisaneNo, "\"prescriptionAuditStatusName\":\"通过\""), "审核消息未到达 RocketMQ");
    }

    /**
     * 从 since 起存入 rocketMQ-out-prescriptionDetailTopic 的 TAG5 消息中是否有含全部 texts 的（延时级别 1，约 1 秒后投递）
     */
    private boolean prescriptionMessageReachedBroker(long since, String... texts) throws Exception {
        // The group name includes the per-test number, so parallel or repeated runs do not share
        // consumer offsets.
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("outpatient-test-" + no);
        consumer.setNamesrvAddr("127.0.0.1:9876");
        consumer.start();
        try {
            Map<MessageQueue, Long> offsets = new HashMap<>();
            // For each queue of the topic, the start offset is the one the broker finds for the
            // since timestamp, so older messages are skipped.
            for (MessageQueue queue : consumer.fetchSubscribeMessageQueues("rocketMQ-out-prescriptionDetailTopic")) {
                offsets.put(queue, consumer.searchOffset(queue, since));
            }
            // Polls for up to 15 seconds, sleeping 500 ms after each pass over all queues, which
            // leaves time for the delayed delivery.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(500)) {
                for (Map.Entry<MessageQueue, Long> entry : offsets.entrySet()) {
                    // Pulls at most 32 messages tagged TAG5 from each queue's current offset. A
                    // message matches only if its UTF-8 body contains every given text.
                    PullResult result = consumer.pull(entry.getKey(), "TAG5", entry.getValue(), 32);
                    if (result.getPullStatus() == PullStatus.FOUND && result.getMsgFoundList().stream()
                            .anyMatch(m -> Arrays.stream(texts).allMatch(new String(m.getBody(), StandardCharsets.UTF_8)::contains))) {
                        return true;
                    }
                    // The offset moves on even when nothing was found, so each pass reads only
                    // messages it has not yet seen.
                    entry.setValue(result.getNextBeginOffset());
                }
            }
            return false;
        } finally {
            // Shutting down in finally releases the consumer whether a match was found, the wait
            // ran out, or a call threw.
            consumer.shutdown();
        }
    }

    @Test
    void harmlessMistakesGiveTheCodesMessages() {
        assertEquals("必填参数缺失！", outPrescriptionService.updateExamineStatus(new OutPrescription()).getMsg());
        assertEquals("处方不存在!", outPrescriptionService.queryPrescriptionInfo("").getMsg());
        assertEquals("查询不到处方！", outPrescriptionService.deletePrescriptionsByNo(byNo("")).getMsg());
        String prescriptionNo = save(prescription(drug("1002", "1", 3)));
        OnlinePrescriptionCheckDto audit = new OnlinePrescriptionCheckDto();
        audit.setPrescriptionNo(prescriptionNo);
        // The prescription was saved with source "2", so the online audit refuses it.
        assertEquals("不是线上处方!", outPrescriptionService.onlinePrescriptionCheck(audit).getMsg());
        assertEquals("未发药，不能退药!", outPrescriptionService.withdrawalOfMedication(byNo(prescriptionNo)).getMsg());
    }
}
