package com.eltavel.outpatient.api.vo.medicalRecord;

import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsVo;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 门诊打印数据：病历、诊断、就诊、患者、处方与治疗项目
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryOutpatientPrintingDataVo extends QueryOutpatientMedicalRecordsVo {
    /**
     * 就诊信息
     */
    private AdmissionEntity admissionEntity;

    /**
     * 患者信息
     */
    private PatientEntity patientEntity;

    /**
     * 未退费处方
     */
    private List<WesternMedicinePrescriptionsVo> prescriptions;

    /**
     * 治疗项目
     */
    private List<QueryItemsVo> outTreatmentItems;

    /**
     * 病历时间
     */
    private Date recordTime;
}
