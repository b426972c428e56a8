package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 移动支付就诊信息（医保平台）
 */
@Data
public class MoveMdtrtinfoRequest {

    /**
     * 人员编号
     */
    private String psnNo;

    /**
     * 医疗类别
     */
    private String medType;

    /**
     * 病种编码
     */
    private String diseCodg;

    /**
     * 病种名称
     */
    private String diseName;
}
