/*
 * Reports a completed payment: merchant trade number, transaction ID, pay time and a delivery
 * status.
 */
package com.eltavel.outpatient.api.dto.order;

import java.util.Date;

import lombok.Data;

/**
 * 支付完成更新订单
 */
@Data
public class PaymentOrderUpdateDTO {

    /**
     * 商户支付单号
     */
    private String outTradeNo;

    /**
     * 支付交易号
     */
    private String transactionId;

    private Date payTime;

    private Integer deliveryStatus;
}
