/*
 * Returns the new payment order number and, when one is set, a transaction number.
 */
package com.eltavel.outpatient.api.vo.pay;

import lombok.Data;

/**
 * 支付单创建结果
 */
@Data
public class FeeBillCreationVo {

    private String payOrderNo;

    /**
     * 交易编号（挂账直接支付时）
     */
    private String transactionNumber;
}
