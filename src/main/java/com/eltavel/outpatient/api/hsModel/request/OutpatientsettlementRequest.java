package com.eltavel.outpatient.api.hsModel.request;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 门诊结算（2207）入参（医保平台）
 */
@Data
public class OutpatientsettlementRequest {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 人员姓名
     */
    private String psn_name;

    /**
     * 人员类别
     */
    private String psn_type;

    /**
     * 人员证件类型
     */
    private String psn_cert_type;

    /**
     * 证件号码
     */
    private String certno;

    /**
     * 卡识别码
     */
    private String card_sn;

    /**
     * 就诊凭证类型
     */
    private String mdtrt_cert_type;

    /**
     * 就诊凭证编号
     */
    private String mdtrt_cert_no;

    /**
     * 医疗类别
     */
    private String med_type;

    /**
     * 就诊ID
     */
    private String mdtrt_id;

    /**
     * 收费批次号
     */
    private String chrg_bchno;

    /**
     * 险种类型
     */
    private String insutype;

    /**
     * 参保地医保区划
     */
    private String insuplc_admdvs;

    /**
     * 个人结算方式
     */
    private String psn_setlway;

    /**
     * 个人账户使用标志
     */
    private String acct_used_flag;

    /**
     * 发票号
     */
    private String invono;

    /**
     * 医疗费总额
     */
    private String medfee_sumamt;

    /**
     * 全自费金额
     */
    private String fulamt_ownpay_amt;

    /**
     * 超限价自费费用
     */
    private String overlmt_selfpay;

    /**
     * 先行自付金额
     */
    private String preselfpay_amt;

    /**
     * 符合政策范围金额
     */
    private String inscp_scp_amt;

    /**
     * 个人现金支出
     */
    private BigDecimal psn_cash_pay;

    /**
     * 经办人类别
     */
    private String opter_type;

    /**
     * 经办人
     */
    private String opter;

    /**
     * 经办人姓名
     */
    private String opter_name;

    /**
     * 签到编号
     */
    private String sign_no;

    /**
     * 患者自付部分的支付方式
     */
    private Integer paymentMethod;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
