/*
 * Reports a refund against a payment order: the amounts paid and refunded, payment method and
 * status codes, refund time and transaction number. Lombok generates the accessors.
 */
package com.eltavel.outpatient.api.vo.order;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 退款结果（由支付单复制）
 */
@Data
public class PayRefundVo {

    private String payOrderNo;

    private String outpatientNo;

    /**
     * 患者姓名
     */
    private String name;

    private BigDecimal actualPayment;

    private BigDecimal refundAmount;

    private Integer paymentMethod;

    private Integer paymentStatus;

    private Date refundTime;

    /**
     * 交易编号
     */
    private String transactionNumber;

    /**
     * 操作类型：1 支付，2 退款
     */
    private Integer operationType;
}
