package com.eltavel.outpatient.api.hsModel.respones;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 结算基金分项
 */
@Data
public class Setldetail {

    /**
     * 基金支付类型
     */
    private String fund_pay_type;

    /**
     * 符合政策范围金额
     */
    private BigDecimal inscp_scp_amt;

    /**
     * 基金支付金额
     */
    private BigDecimal fund_payamt;

    /**
     * 结算过程信息
     */
    private String setl_proc_info;
}
