/*
 * Cancels a pay order; the boxed Boolean isTimeout gets getIsTimeout and setIsTimeout, and it may
 * be null.
 */
package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 取消支付 / 重新收费入参
 */
@Data
public class CancelPaymentDto {

    private Integer tenantId;

    private String payOrderNo;

    /**
     * 是否超时取消（false 为主动取消，支付单作废；否则置为已过期）
     */
    private Boolean isTimeout;

    private Integer operatorId;
}
