/*
 * Refunds listed orders from one pay order with the order amount, the amount actually due back,
 * refund method, reason, source and operator. Both amounts are BigDecimal, so compare them with
 * compareTo.
 */
package com.eltavel.outpatient.api.dto.pay;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 退款入参
 */
@Data
public class PayRefundDto {

    private Integer tenantId;

    private String payOrderNo;

    /**
     * 退款订单编号
     */
    private List<String> orderNoList;

    /**
     * 退款金额（订单金额）
     */
    private BigDecimal refundAmount;

    /**
     * 应退金额（实付金额）
     */
    private BigDecimal refundableAmount;

    /**
     * 退款方式
     */
    private Integer refundMethod;

    /**
     * 退款原因
     */
    private String reasonForRefund;

    private String source;

    /**
     * 操作来源
     */
    private String operatorSource;

    private Integer operatorId;

    private String operatorName;
}
