/*
 * Forms one rational drug use check or submit request. Request-level fields carry explicit
 * uppercase JSON keys, followed by the doctor, patient, diagnosis and drug order entries nested as
 * objects. Lombok generates the accessors.
 */
package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * 合理用药：审查/提交请求
 */
@Data
public class CheckInputVo {

    /**
     * 请求类型（RationalDrugUseEnum）
     */
    @JSONField(name = "TAG")
    private String TAG;

    /**
     * 是否住院
     */
    @JSONField(name = "INPATIENT")
    private String INPATIENT;

    @JSONField(name = "HOSPITAL_ID")
    private String HOSPITAL_ID;

    @JSONField(name = "BRANCH_ID")
    private String BRANCH_ID;

    @JSONField(name = "PRESC_SOURCE")
    private String PRESC_SOURCE;

    @JSONField(name = "PRESC_REMARK")
    private String PRESC_REMARK;

    /**
     * 处方类型：0 西药，1 中药
     */
    @JSONField(name = "PRESC_TYPE")
    private String PRESC_TYPE;

    private DoctorVo doctor;

    private PatientVo patient;

    private DiagnosisesVo diagnosis;

    private List<AdviceVo> advices;
}
