package com.eltavel.outpatient.api.hsModel.respones;

import java.util.List;

import lombok.Data;

/**
 * 预结算、结算及退费输出
 */
@Data
public class PaymentResponse {

    /**
     * 结算信息
     */
    private Setlinfo setlinfo;

    /**
     * 结算基金分项
     */
    private List<Setldetail> setldetail;

    /**
     * 支付单号
     */
    private String payOrderNo;

    /**
     * 患者ID
     */
    private Integer patientId;

    /**
     * 就诊凭证编号
     */
    private String mdtrtCertNo;

    /**
     * 参保地医保区划
     */
    private String insuplcAdmdvs;

    /**
     * 个人账户使用标志
     */
    private String acct_used_flag;

    /**
     * 个人结算方式
     */
    private String psn_setlway;

    /**
     * 病种编码
     */
    private String diseCodg;

    /**
     * 病种名称
     */
    private String diseName;

    /**
     * 操作来源
     */
    private String operatorSource;
}
