package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 获取参保人信息（1101）入参（医保平台）
 */
@Data
public class PatientInfoRequest {

    /**
     * 就诊凭证类型
     */
    private String mdtrt_cert_type;

    /**
     * 就诊凭证编号
     */
    private String mdtrt_cert_no;

    /**
     * 证件号码
     */
    private String certno;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
