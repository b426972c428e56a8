package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 门诊病历诊断
 */
@Data
public class Out_DiagnosisDto {
    /**
     * 诊断方式：1、中医，2、西医
     */
    private Integer diagnosticType;

    /**
     * 是否疑似诊断：0、否，1、是
     */
    private Integer isSusiected;

    /**
     * 诊断名称
     */
    private String diagnosis;

    /**
     * 诊断编码
     */
    private String icdCode;

    /**
     * 医保诊断名称
     */
    private String hsDiagnosis;

    /**
     * 医保诊断编码
     */
    private String hsIcdCode;

    /**
     * 门特病诊断名称
     */
    private String cdDiagnosis;
}
