package com.eltavel.outpatient.web.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 替身 stubs/data.json 的药品：1001 阿莫西林胶囊 18.50 元，1002 布洛芬缓释胶囊 22.00 元，均在 1 号药房（西药，药品类型 1）
 */
@SpringBootTest
class OutPrescriptionServiceImplTest {

    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private PatientMapper patientMapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private String no;

    private String outpatientNo;

    private Integer patientId;

    @BeforeEach
    void visit() {
        no = UUID.randomUUID().toString().substring(0, 8);
        outpatientNo = "MZ" + no;
        PatientEntity patient = new PatientEntity();
        patient.setTenantId(1);
        patient.setName("周七");
        patient.setSex("1");
        patient.setAge(45);
        patient.setBirthday("1980-03-04");
        patient.setMedicalRecordNo("BL" + no);
        patientMapper.insert(patient);
        patientId = patient.getId();
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, medical_record_no, patient_id, patient_name, patient_sex,"
                + " patient_age, patient_card_no, dept_id, dept_name, doctor_id, doctor_name, status, source, reg_time)"
                + " VALUES (1, ?, ?, ?, '周七', '1', 45, '360102198003041234', 1, '内科', 1, '张明', 2, '2', NOW())", outpatientNo, "BL" + no, patientId);
        jdbcTemplate.update("INSERT INTO out_medical_record (tenant_id, patient_id, patient_name, outpatient_no, status, source_hospital, present_medical_history)"
                + " VALUES (1, ?, '周七', ?, '1', '本院', '咽痛三天')", patientId, outpatientNo);
    }

    private SavePrescriptionDrugsDto drug(String drugNo, String quantity) {
        SavePrescriptionDrugsDto drug = new SavePrescriptionDrugsDto();
        drug.setDrugNo(drugNo);
        drug.setDrugName(drugNo);
        drug.setQuantity(new BigDecimal(quantity));
        drug.setSingleDose(new BigDecimal("0.5"));
        drug.setFrequencyCode("1");
        drug.setMedicationDays(3);
        drug.setPharmacyId("1");
        return drug;
    }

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
        dto.setSource("2");
        List<SavePrescriptionDrugsDto> list = new ArrayList<>();
        for (SavePrescriptionDrugsDto d : drugs) {
            list.add(d);
        }
        dto.setDrugList(list);
        return dto;
    }

    private int stock(String drugId) {
        SysEasyEntity entity = new SysEasyEntity();
        entity.setIds(new String[]{drugId});
        entity.setWarehouse("1");
        return sysServiceFeign.sysDrugPharmacyOutSearchByIds(entity, "1").getData().get(0).getActualInventory();
    }

    @Test
    void savedPrescriptionTakesStockAndDeletionPutsItBack() {
        int amoxicillin = stock("1001");
        int ibuprofen = stock("1002");
        String prescriptionNo = (String) ((com.eltavel.outpatient.api.util.ResponseData<?>) outPrescriptionService.savePrescription(
                prescription(drug("1001", "2"), drug("1002", "1")))).getData();
        assertEquals(amoxicillin - 2, stock("1001"));
        assertEquals(ibuprofen - 1, stock("1002"));
        assertEquals(0, new BigDecimal("59.00").compareTo(jdbcTemplate.queryForObject(
                "SELECT total_prescription_amount FROM out_prescription WHERE prescription_no = ?", BigDecimal.class, prescriptionNo)));
        OutPrescriptionDto delete = new OutPrescriptionDto();
        delete.setTenantId(1);
        delete.setPrescriptionNo(prescriptionNo);
        assertEquals("删除完成!", outPrescriptionService.deletePrescriptionsByNo(delete).getData());
        assertEquals(amoxicillin, stock("1001"));
        assertEquals(ibuprofen, stock("1002"));
    }
}
