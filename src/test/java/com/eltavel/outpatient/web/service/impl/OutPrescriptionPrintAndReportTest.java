/*
 * Exercises the outpatient prescription service inside a full Spring Boot context. It calls the
 * service bean directly and drives the medical-record endpoints through MockMvc. Before each test,
 * visit() builds a fresh visit: a patient, an admission row written with JdbcTemplate, a recorded
 * diagnosis and operator headers on the thread-bound request. Tests issue prescriptions through
 * prescribe(), which goes through savePrescription. They check results from the service's return
 * values and by reading tables with column() or raw SQL. The three scenarios cover decoction
 * listing, printing, review and push; printing data, print counts and face sheets; and dispensing,
 * sales statistics, archiving and material outbound.
 */
package com.eltavel.outpatient.web.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.QueryOutMedicationListDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.prescription.OutTisanePrescription;
import com.eltavel.outpatient.api.model.prescription.OutTisaneUpdatePrescription;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmResVo;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmVo;
import com.eltavel.outpatient.api.vo.SysMaterialInventoryVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugStatisticsVo;
import com.eltavel.outpatient.api.vo.prescription.QueryMedicationVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutMedicationListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutpatientDispensedVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionPrintingDataVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 代煎、打印、归档与报表：处方由测试经 savePrescription 开具，药品来自系统服务替身
 */
@SpringBootTest
@AutoConfigureMockMvc
class OutPrescriptionPrintAndReportTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PatientMapper patientMapper;

    @Autowired
    private OutTreatmentItemsMapper outTreatmentItemsMapper;

    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;

    /**
     * Read only at the end of the outbound test, to fetch the inventory lines that exportRevenue
     * recorded.
     */
    @Autowired
    private SysServiceFeign sysServiceFeign;

    /**
     * Injected as the concrete implementation, so tests call its methods directly rather than
     * through a controller.
     */
    @Autowired
    private OutPrescriptionServiceImpl outPrescriptionService;

    /**
     * Eight characters of a random UUID, shared by the outpatient and medical record numbers so
     * that each visit gets its own identifiers.
     */
    private String no;

    /**
     * The visit every helper works on; query() and prescribe() read it at call time, so
     * reassigning it redirects all later helper calls.
     */
    private String outpatientNo;

    /**
     * The request bound to the test thread; tests change its userId header to alter what the
     * face-sheet query returns.
     */
    private MockHttpServletRequest request;

    /**
     * Also called in the middle of a test to open a second visit, which overwrites no,
     * outpatientNo and request.
     */
    @BeforeEach
    void visit() throws Exception {
        no = UUID.randomUUID().toString().substring(0, 8);
        outpatientNo = "MZ" + no;
        PatientEntity patient = new PatientEntity();
        patient.setTenantId(1);
        patient.setName("欧阳娜");
        patient.setSex("2");
        patient.setAge(34);
        patient.setBirthday("1990-01-01");
        patient.setPhone("13900001111");
        patient.setMedicalRecordNo("BL" + no);
        patient.setContactsAddress("江西省南昌市");
        patient.setContactsAddressDetail("红谷滩区丰和大道1号");
        // The insert fills in the patient's generated id, which the admission row below uses to
        // link the visit to this patient.
        patientMapper.insert(patient);
        // The admission is written with raw SQL with status 2 and registration and visit times set
        // to NOW(); it ties the outpatient number to the new patient.
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, medical_record_no, patient_id, patient_name, patient_sex,"
                + " patient_age, phone, dept_id, dept_name, doctor_id, doctor_name, status, source, medical_type, reg_time, visit_time)"
                + " VALUES (1, ?, ?, ?, '欧阳娜', '2', 34, '13900001111', 1, '内科', 1, '张明', 2, '1', '1', NOW(), NOW())",
                outpatientNo, "BL" + no, patient.getId());
        // Both record() calls fail setup unless the endpoint answers with code "200". The
        // diagnosis written here is the text that the list and printing assertions later expect.
        record("v1/queryOutpatientInformation", "{\"outpatientNo\":\"" + outpatientNo + "\"}");
        record("v1/updateOutpatientMedicalRecords", "{\"outpatientNo\":\"" + outpatientNo + "\",\"chiefComplaint\":\"头晕三天\","
                + "\"diagnosis\":[{\"diagnosticType\":2,\"isSusiected\":0,\"diagnosis\":\"原发性高血压\",\"icdCode\":\"I10.x00\"}]}");
        // 面单打印参数按操作人取条件：用户 1 只看用了碘伏帽的就诊
        request = (MockHttpServletRequest) ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        request.addHeader("tenantId", "1");
        request.addHeader("userId", "1");
        // The operator name is percent-encoded; the review test later expects the stored reviewer
        // name to come from this header.
        request.addHeader("userName", "%E7%8E%8B%E8%8D%AF%E5%B8%88");
    }

    /**
     * Posts JSON to an outpatient medical-record endpoint with tenant and user 1 headers and
     * asserts that the response's code field is "200".
     */
    private void record(String path, String body) throws Exception {
        mockMvc.perform(post("/outMedicalRecord/" + path).contentType(MediaType.APPLICATION_JSON)
                .header("tenantId", "1").header("userId", "1").header("userName", "%E5%BC%A0%E6%98%8E").content(body))
                .andExpect(jsonPath("$.code").value("200"));
    }

    /**
     * 开处方：drugs 为 药品ID:数量:药品名称，返回处方号
     */
    private String prescribe(int type, int classify, String warehouse, String... drugs) {
        SavePrescriptionDto dto = new SavePrescriptionDto();
        dto.setTenantId(1);
        dto.setOperatorId(1);
        dto.setOperatorName("张明");
        dto.setOutpatientNo(outpatientNo);
        dto.setPrescriptionType(type);
        dto.setPrescriptionClassifyType(classify);
        dto.setTag("1");
        dto.setPharmacy(1);
        dto.setWarehouse(warehouse);
        dto.setDiagCode("I10.x00");
        dto.setDiagName("原发性高血压");
        dto.setPrescribingDoctorId(1);
        dto.setPrescribingDoctorName("张明");
        dto.setPrescribingDepartmentId(1);
        dto.setPrescribingDepartmentName("内科");
        // Type 2 is the herbal case used by the decoction tests: it sets decoction flag 2, dosage
        // "3" and a usage name. Any other type gets flag 1 and nulls for dosage and usage.
        dto.setIsDecoction(type == 2 ? 2 : 1);
        dto.setDosage(type == 2 ? "3" : null);
        dto.setDailyFrequency("2");
        dto.setUsageName(type == 2 ? "水煎服" : null);
        dto.setSource("1");
        List<SavePrescriptionDrugsDto> list = new ArrayList<>();
        for (String drug : drugs) {
            SavePrescriptionDrugsDto d = new SavePrescriptionDrugsDto();
            // Each spec is split on ":", so "3001:10:name" gives drug number 3001 and quantity 10.
            // A spec with fewer than three parts throws ArrayIndexOutOfBoundsException, and a
            // non-numeric quantity throws NumberFormatException.
            d.setDrugNo(drug.split(":")[0]);
            d.setQuantity(new BigDecimal(drug.split(":")[1]));
            d.setDrugName(drug.split(":")[2]);
            // Every drug line takes the same warehouse string as its pharmacy id.
            d.setPharmacyId(warehouse);
            d.setFrequencyCode("bid");
            d.setMedicationDays(3);
            list.add(d);
        }
        dto.setDrugList(list);
        // The response message becomes the failure text. The data is cast to String because it
        // carries the new prescription number.
        ResponseData<?> saved = outPrescriptionService.savePrescription(dto);
        assertEquals("200", saved.getCode(), saved.getMsg());
        return (String) saved.getData();
    }

    /**
     * 治疗项目，收费明细用了 2 个碘伏帽（物资 M001）
     */
    private void catheterCare() {
        // The insert fills the item id, which the detail row below needs as its parent link.
        OutTreatmentItems item = new OutTreatmentItems();
        item.setTenantId(1);
        item.setOutpatientNo(outpatientNo);
        item.setName("PICC导管维护");
        item.setItemsCode("ZL0003");
        item.setTreatmentCategory(53);
        item.setQuantity(1);
        item.setStatus(1);
        item.setTotalAmount(new BigDecimal("37.00"));
        outTreatmentItemsMapper.insert(item);
        OutTreatmentDetails detail = new OutTreatmentDetails();
        detail.setOutTreatmentId(item.getId());
        detail.setTreatmentCode("M001");
        detail.setTreatmentName("碘伏帽");
        // This quantity of 2 is what the print test later expects as the cap batch's
        // actualInventory.
        detail.setQuantity(2);
        outTreatmentDetailsMapper.insert(detail);
    }

    /**
     * Builds a filter for the current visit; tests pass null as the prescription number when they
     * want results for the whole visit.
     */
    private OutPrescriptionDto query(String prescriptionNo) {
        OutPrescriptionDto dto = new OutPrescriptionDto();
        dto.setTenantId(1);
        dto.setOperatorId(1);
        dto.setOutpatientNo(outpatientNo);
        dto.setPrescriptionNo(prescriptionNo);
        return dto;
    }

    /**
     * The column text is spliced into the SQL, so callers can pass expressions such as
     * CONCAT(...). queryForObject throws unless exactly one row matches.
     */
    private String column(String column, String prescriptionNo) {
        return jdbcTemplate.queryForObject("SELECT " + column + " FROM out_prescription WHERE prescription_no = ?", String.class, prescriptionNo);
    }

    /**
     * Names are joined with single spaces in list order, so assertions on the result also check
     * order; an empty list yields "".
     */
    private static String names(List<OutPrescriptionDrug> drugs) {
        return drugs.stream().map(OutPrescriptionDrug::getDrugName).collect(Collectors.joining(" "));
    }

    @Test
    void tisanePrescriptionsAreListedPrintedReviewedAndUpdated() throws Exception {
        String herbal = prescribe(2, 3, "2", "3001:10:黄芪");
        catheterCare();

        // Page 1 with size 10; the visit must yield exactly one decoction record.
        IPage<OutTisanePrescription> page = outPrescriptionService.queryPrescriptionTisaneSelect(new Page<>(1, 10), query(herbal));
        assertEquals(1, page.getTotal());
        OutTisanePrescription listed = page.getRecords().get(0);
        // The listing masks the middle character of the three-character patient name.
        assertEquals("欧*娜", listed.getPatientName());
        assertEquals("原发性高血压", listed.getDiagnosis());
        // 3.60 is the expected total for 10 units of drug 3001.
        assertEquals("3.60", listed.getTotalPrescriptionAmount().toString());

        OutTisanePrescription detail = outPrescriptionService.queryPrescriptionTisaneSelectDetail(query(herbal));
        assertEquals("黄芪", names(detail.getDrugList()));
        // The detail view exposes the detailed street address and the phone, both taken from the
        // patient row created in visit().
        assertEquals("红谷滩区丰和大道1号", detail.getDtbaddress());
        assertEquals("13900001111", detail.getDtbphone());

        // 打印：处方药品之外，就诊用到的碘伏帽先从物资库出库，再按出库批次列出
        OutTisanePrescription print = outPrescriptionService.queryPrescriptionTisaneSelectPrintDetail(query(herbal));
        // Prescription drugs come first and the material follows, so index 1 in the next line is
        // the cap.
        assertEquals("黄芪 碘伏帽", names(print.getDrugList()));
        Map<String, Object> caps = print.getDrugList().get(1).getBatchNumberList().get(0);
        assertEquals("WZ20240301", caps.get("batchNumber"));
        assertEquals(2, caps.get("actualInventory"));
        // The print view exposes the coarse contacts address rather than the detailed one shown in
        // the detail view.
        assertEquals("江西省南昌市", print.getContactsAddress());
        // 两次就诊一起打印：各是本次就诊的处方与药品
        String first = outpatientNo;
        // Creates a second patient and visit; the first outpatient number was saved in first so
        // that it can be printed together with this one.
        visit();
        String second = prescribe(2, 3, "2", "3001:20:黄芪");
        OutPrescriptionDto all = query(null);
        all.setOutpatientNoList(Arrays.asList(first, outpatientNo));
        List<OutTisanePrescription> prints = outPrescriptionService.queryPrescriptionTisaneSelectPrintDetailAll(all);
        // Results follow the order of the outpatient list. The cap appears only for the first
        // visit, because catheterCare() ran only there.
        assertEquals(herbal + " 黄芪 碘伏帽/" + second + " 黄芪", prints.stream().map(p -> p.getPrescriptionNo() + " " + names(p.getDrugList()))
                .collect(Collectors.joining("/")));
        // Restores the first visit so the count below and later queries target it.
        outpatientNo = first;
        // After both the single print and the combined print of the first visit, exactly one
        // material relation row must exist.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_item_material_relation WHERE outpatient_no = ?", Integer.class, outpatientNo));

        OutTisaneUpdatePrescription review = new OutTisaneUpdatePrescription();
        // The row id is read as text and converted, because the review update needs the database
        // id as well as the number.
        review.setId(Integer.valueOf(column("id", herbal)));
        review.setTenantId(1);
        review.setPrescriptionNo(herbal);
        review.setPrescriptionAuditStatus(1);
        outPrescriptionService.queryPrescriptionTisaneReview(review);
        // Expects audit status 1 and the reviewer name from the request's userName header, not the
        // name the record() calls sent.
        assertEquals("1 王药师", column("CONCAT(prescription_audit_status, ' ', reviewer_name)", herbal));
        OutTisaneUpdatePrescription pushed = new OutTisaneUpdatePrescription();
        pushed.setTenantId(1);
        pushed.setPrescriptionNo(herbal);
        pushed.setPushFlag("2");
        // Only push_flag is asserted; the push result is stored as an opaque JSON string.
        pushed.setPushResult("{\"dhy_error_code\":\"2\"}");
        outPrescriptionService.queryPrescriptionTisaneUpdate(pushed);
        assertEquals("2", column("push_flag", herbal));

        // Reuses the review object with a new western (type 1) prescription, which the review must
        // reject with a RuntimeException.
        review.setPrescriptionNo(prescribe(1, 1, "1", "1001:1:阿莫西林胶囊"));
        assertEquals("当前处方并非推送处方，不能进行更行操作",
                assertThrows(RuntimeException.class, () -> outPrescriptionService.queryPrescriptionTisaneReview(review)).getMessage());
    }

    @Test
    void printingDataPrintTimesAndFaceSheets() {
        // Two drugs whose expected total is 59.00: 2 units of 1001 plus 1 unit of 1002.
        String western = prescribe(1, 1, "1", "1001:2:阿莫西林胶囊", "1002:1:布洛芬缓释胶囊");
        catheterCare();
        // A second prescription is created and deleted straight away; printing data must still
        // list only the first.
        outPrescriptionService.deletePrescriptionsByNo(query(prescribe(1, 1, "1", "1002:1:布洛芬缓释胶囊")));

        QueryPrescriptionPrintingDataVo printing = outPrescriptionService.queryPrescriptionPrintingData(query(null)).getData();
        assertEquals(1, printing.getPrescriptionsVos().size());
        WesternMedicinePrescriptionsVo vo = printing.getPrescriptionsVos().get(0);
        assertEquals(western, vo.getPrescriptionNo());
        assertEquals("59.00", vo.getTotalPrescriptionAmount().toString());
        assertEquals(2, vo.getDrugList().size());
        assertEquals("原发性高血压", printing.getDiagnosis().get(0).getDiagnosis());
        assertEquals("欧阳娜", printing.getAdmissionEntity().getPatientName());

        // Each call reports 1. After two calls, the print record's count and the number of
        // time-record rows are both expected to be 2.
        assertEquals(1, outPrescriptionService.updatePrintTime(query(null)));
        assertEquals(1, outPrescriptionService.updatePrintTime(query(null)));
        assertEquals("2 2", jdbcTemplate.queryForObject("SELECT CONCAT(r.print_count, ' ', (SELECT COUNT(*) FROM out_print_time_record t"
                + " WHERE t.outpatient_no = r.outpatient_no)) FROM out_print_record r WHERE r.outpatient_no = ?", String.class, outpatientNo));

        // Two rows are expected, and exactly one carries the western prescription number. Every
        // row must show the print count of 2 reached above.
        List<OutTisanePrescription> byItem = outPrescriptionService.queryFaceSheetSelectByItem(new Page<>(1, 10), query(null)).getRecords();
        assertEquals(2, byItem.size());
        assertEquals(1, byItem.stream().filter(r -> western.equals(r.getPrescriptionNo())).count());
        byItem.forEach(r -> assertEquals(2, r.getPrintCount()));

        OutPrescriptionDto faceSheet = query(null);
        // With printStatus "on", the first face sheet must be the western prescription, with a
        // masked name and a count of 2.
        faceSheet.setPrintStatus("on");
        List<OutTisanePrescription> sheets = outPrescriptionService.queryFaceSheetSelect(new Page<>(1, 10), faceSheet).getRecords();
        assertEquals(western, sheets.get(0).getPrescriptionNo());
        assertEquals("欧*娜 2", sheets.get(0).getPatientName() + " " + sheets.get(0).getPrintCount());
        // The old value is removed first so the header holds only "2". Per the setup comment, user
        // 1 sees only visits that used the cap, and user 2 sees none here.
        request.removeHeader("userId");
        request.addHeader("userId", "2");
        assertEquals(0, outPrescriptionService.queryFaceSheetSelect(new Page<>(1, 10), faceSheet).getTotal());

        OutPrescriptionDto other = query(null);
        // An outpatient number with an added suffix matches no visit, and the service throws with
        // a query-failure message.
        other.setOutpatientNo("MZ" + no + "X");
        assertEquals("处方查询失败", assertThrows(RuntimeException.class, () -> outPrescriptionService.queryPrescriptionPrintingData(other)).getMessage());
    }

    @Test
    void dispensingListsSalesArchivingAndMaterialOutbound() {
        // Baseline sales for drug 1002; it may be null, which the later subtraction treats as
        // zero.
        DrugStatisticsVo before = outPrescriptionService.queryDrugSell("1002", "1");
        String western = prescribe(1, 1, "1", "1001:2:阿莫西林胶囊", "1002:1:布洛芬缓释胶囊");
        // The order is marked paid with status 20 directly in the table so that the prescription
        // shows up in the dispensing list.
        jdbcTemplate.update("UPDATE out_order SET payment_status = 20 WHERE prescription_no = ?", western);

        QueryOutMedicationListDto list = new QueryOutMedicationListDto();
        list.setTenantId(1);
        list.setKeyword(outpatientNo);
        // A missing page number is reported in the response message, not thrown, so the call is
        // repeated after setting current and size.
        assertEquals("页码不能为空", outPrescriptionService.queryOutMedicationList(list).getMsg());
        list.setCurrent(1);
        list.setSize(10);
        PageResult<QueryOutMedicationListVo> pending = outPrescriptionService.queryOutMedicationList(list).getData();
        assertEquals(1, pending.getTotal());
        // One record is expected: payment status 20, delivery status 1 and total 59.00. joining()
        // adds no separator because only one record is concatenated.
        assertEquals(western + " 20 1 59.00", pending.getRecords().stream().map(r -> r.getPrescriptionNo() + " " + r.getPaymentStatus() + " "
                + r.getDeliveryStatus() + " " + r.getTotalPrescriptionAmount()).collect(Collectors.joining()));
        // The counts are issued, pending and awaiting payment. Setting delivery status 2 moves the
        // prescription from pending (0 1 0) to issued (1 0 0).
        assertEquals("0 1 0", dispensed(list));
        jdbcTemplate.update("UPDATE out_order SET delivery_status = 2 WHERE prescription_no = ?", western);
        assertEquals("1 0 0", dispensed(list));

        OutpatientInfomationDto visit = new OutpatientInfomationDto();
        visit.setTenantId(1);
        visit.setOutpatientNo(outpatientNo);
        visit.setOperatorId(1);
        visit.setOperatorName("张明");
        List<QueryMedicationVo> medication = outPrescriptionService.queryMedicationDetails(visit).getData();
        assertEquals("1 阿莫西林胶囊 布洛芬缓释胶囊", medication.get(0).getRecipeType() + " " + medication.get(0).getDrugList().stream()
                .map(d -> d.getDrugName()).collect(Collectors.joining(" ")));

        DrugStatisticsVo after = outPrescriptionService.queryDrugSell("1002", "1");
        // The sales delta must be exactly 1 unit of 1002. stripTrailingZeros makes a value such as
        // 1.00 print as "1".
        assertEquals("1", after.getQuantity().subtract(before == null ? BigDecimal.ZERO : before.getQuantity()).stripTrailingZeros().toPlainString());

        // The first archive updates one prescription to status 2 and logs a record row under the
        // operator's name. A second call finds nothing left and returns 0.
        assertEquals(1, outPrescriptionService.prescriptionArchiving(visit));
        assertEquals("2", column("prescription_status", western));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_prescription_record WHERE prescription_no = ? AND operator = '张明'"
                + " AND operation_description LIKE '%归档%'", Integer.class, western));
        assertEquals(0, outPrescriptionService.prescriptionArchiving(visit));
        // 归档的处方照样发药（dispenseMedicine 收正常与归档两种状态），发药列表与就诊用药里仍有它
        assertEquals(1, outPrescriptionService.queryOutMedicationList(list).getData().getTotal());
        assertEquals(1, outPrescriptionService.queryMedicationDetails(visit).getData().size());

        // Sends an outbound of 3 units of material M002 for this visit. The relation row must then
        // exist exactly once, because queryForObject needs a single inventory id.
        OutTreatmentDfmVo caps = new OutTreatmentDfmVo();
        caps.setOutpatientNo(outpatientNo);
        caps.setMaterialId("M002");
        caps.setQuantity(3);
        OutTreatmentDfmResVo outbound = new OutTreatmentDfmResVo();
        outbound.setOutpatientNo(outpatientNo);
        outbound.setList(Collections.singletonList(caps));
        assertEquals("200", outPrescriptionService.exportRevenue(outbound).getCode());
        String inventoryId = jdbcTemplate.queryForObject("SELECT inventory_id FROM out_item_material_relation WHERE outpatient_no = ?", String.class, outpatientNo);
        List<SysMaterialInventoryVo> lines = sysServiceFeign.sysMaterialInventorySelect(inventoryId).getData();
        // The first inventory line for that outbound is expected to show the material with an
        // actual inventory of -3, the negative of the quantity sent.
        assertEquals("一次性使用输液器 -3", lines.get(0).getDrugsName() + " " + lines.get(0).getActualInventory());
    }

    /**
     * Formats the dispensing counts as "issued pending awaitingPayment" so a single string
     * comparison checks all three.
     */
    private String dispensed(QueryOutMedicationListDto list) {
        QueryOutpatientDispensedVo v = outPrescriptionService.queryOutpatientDispensed(list).getData();
        return v.getMedicationIssued() + " " + v.getPendingMedication() + " " + v.getPendingPayment();
    }
}
