package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 工行付款码支付（micropay）入参（SDK服务）
 */
@Data
public class ICBCPayDto {

    /**
     * 商户订单号（支付单号）
     */
    private String orderNo;

    /**
     * 商户用户ID（患者ID）
     */
    private String outUserId;

    /**
     * 付款码
     */
    private String authCode;

    /**
     * 订单标题
     */
    private String subject;

    /**
     * 订单描述
     */
    private String describe;

    /**
     * 支付金额（分）
     */
    private Integer amount;
}
