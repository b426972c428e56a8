/*
 * Looks up an insured person by visit certificate type and number, for one outpatient visit and
 * medical type.
 */
package com.eltavel.outpatient.api.dto.patient;

import lombok.Data;

/**
 * 按就诊凭证查询参保人信息入参
 */
@Data
public class HsPatientInfoDto {

    private Integer tenantId;

    private String outpatientNo;

    /**
     * 就诊凭证类型：02 居民身份证
     */
    private String mdtrtCertType;

    /**
     * 就诊凭证编号
     */
    private String mdtrtCertNo;

    /**
     * 医疗类别
     */
    private String medType;
}
