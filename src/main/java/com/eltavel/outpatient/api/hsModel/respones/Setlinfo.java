package com.eltavel.outpatient.api.hsModel.respones;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 结算信息
 */
@Data
public class Setlinfo {

    /**
     * 结算ID
     */
    private String setl_id;

    /**
     * 就诊ID
     */
    private String mdtrt_id;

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
     * 险种类型
     */
    private String insutype;

    /**
     * 医疗类别
     */
    private String med_type;

    /**
     * 就诊凭证类型
     */
    private String mdtrt_cert_type;

    /**
     * 结算时间
     */
    private String setl_time;

    /**
     * 医疗费总额
     */
    private BigDecimal medfee_sumamt;

    /**
     * 全自费金额
     */
    private BigDecimal fulamt_ownpay_amt;

    /**
     * 超限价自费费用
     */
    private BigDecimal overlmt_selfpay;

    /**
     * 先行自付金额
     */
    private BigDecimal preselfpay_amt;

    /**
     * 符合政策范围金额
     */
    private BigDecimal inscp_scp_amt;

    /**
     * 基金支付总额
     */
    private BigDecimal fund_pay_sumamt;

    /**
     * 个人账户支出
     */
    private BigDecimal acct_pay;

    /**
     * 个人现金支出
     */
    private BigDecimal psn_cash_pay;
}
