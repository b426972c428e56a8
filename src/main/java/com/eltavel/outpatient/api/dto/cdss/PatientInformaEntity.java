package com.eltavel.outpatient.api.dto.cdss;

import lombok.Data;

/**
 * CDSS 患者信息
 */
@Data
public class PatientInformaEntity {

    /**
     * 就诊类型
     */
    private String 就诊类型;

    /**
     * 就诊ID
     */
    private String 就诊ID;

    /**
     * 患者ID
     */
    private String 患者ID;

    /**
     * 年龄
     */
    private String 年龄;

    /**
     * 性别
     */
    private String 性别;

    /**
     * 出生日期
     */
    private String 出生日期;
}
