package com.eltavel.outpatient.api.hsModel.respones;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 移动支付结算信息
 */
@Data
public class MoveSetlinfo {

    /**
     * 结算ID
     */
    private String setlId;

    /**
     * 就诊ID
     */
    private String mdtrtId;

    /**
     * 人员编号
     */
    private String psnNo;

    /**
     * 险种类型
     */
    private String insutype;

    /**
     * 结算时间
     */
    private String setlTime;

    /**
     * 医疗费总额
     */
    private BigDecimal medfeeSumamt;

    /**
     * 基金支付总额
     */
    private BigDecimal fundPaySumamt;

    /**
     * 个人账户支出
     */
    private BigDecimal acctPay;

    /**
     * 个人现金支出
     */
    private BigDecimal psnCashPay;
}
