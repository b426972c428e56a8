package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 门诊就诊信息（医保平台）
 */
@Data
public class MdtrtinfoRequest {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 医疗类别
     */
    private String med_type;

    /**
     * 病种编码
     */
    private String dise_codg;

    /**
     * 病种名称
     */
    private String dise_name;
}
