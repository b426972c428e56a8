/*
 * Input for insurance pre-settlement: which charges it covers (an outpatient number, a
 * prescription number or a list of order numbers) under a pay order, the handler, and the insured
 * person's identity, type, insurance type, region, visit certificate, medical type, disease and
 * payment choices. Apart from tenantId, settlementMethod is the only numeric field; all insurance
 * codes are Strings.
 */
package com.eltavel.outpatient.api.dto.order;

import java.util.List;

import lombok.Data;

/**
 * 医保预结算入参
 */
@Data
public class HsPreparePayDto {

    private Integer tenantId;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 处方单号（互联网医院按处方预结算）
     */
    private String prescriptionNo;

    /**
     * 订单编号
     */
    private List<String> orderNoList;

    /**
     * 支付单号
     */
    private String payOrderNo;

    /**
     * Display name for the pay order identified by payOrderNo.
     */
    private String payOrderName;

    /**
     * 结算方式
     */
    private Integer settlementMethod;

    /**
     * 操作来源
     */
    private String operatorSource;

    /**
     * 经办人ID
     */
    private String opter;

    /**
     * 经办人姓名
     */
    private String opter_name;

    /**
     * Patient name sent alongside the certificate fields.
     */
    private String patientName;

    /**
     * 证件号码
     */
    private String cardNo;

    /**
     * 卡识别码
     */
    private String cardSn;

    /**
     * 人员编号
     */
    private String psnNo;

    /**
     * 人员证件类型
     */
    private String psnCertType;

    /**
     * 人员类别
     */
    private String psnType;

    /**
     * 险种类型
     */
    private String insutype;

    /**
     * 参保地医保区划
     */
    private String insuplcAdmdvs;

    /**
     * 就诊凭证类型
     */
    private String mdtrtCertType;

    /**
     * 就诊凭证编号
     */
    private String mdtrtCertNo;

    /**
     * 医疗类别：11 普通门诊，14 门诊慢特病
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

    /**
     * 个人结算方式
     */
    private String psnSetlway;

    /**
     * 个人账户使用标志
     */
    private String acctUsedFlag;

    /**
     * 移动支付授权码
     */
    private String payAuthNo;
}
