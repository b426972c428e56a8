/*
 * Lombok's @Data generates the accessors, equals, hashCode and toString for these order fields.
 */
package com.eltavel.outpatient.api.model.order;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 互联网医院待缴费订单
 */
@Data
public class WisOutOrder {

    private String orderNo;

    private String outpatientNo;

    private String prescriptionNo;

    private String orderType;

    private String orderEntryName;

    /**
     * BigDecimal keeps the amount exact.
     */
    private BigDecimal totalAmount;

    private Integer paymentStatus;
}
