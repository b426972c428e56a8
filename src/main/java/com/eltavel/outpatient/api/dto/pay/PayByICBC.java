/*
 * Pays a pay order with a scanned payment code; paymentType is a String here, while PayDto holds
 * it as an Integer.
 */
package com.eltavel.outpatient.api.dto.pay;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 工行付款码支付入参
 */
@Data
public class PayByICBC {

    private Integer tenantId;

    private String payOrderNo;

    /**
     * 付款码
     */
    private String authCode;

    /**
     * 支付类型：1 在线支付，2 线下支付
     */
    private String paymentType;

    private BigDecimal totalAmount;

    private Integer userId;

    private String userName;
}
