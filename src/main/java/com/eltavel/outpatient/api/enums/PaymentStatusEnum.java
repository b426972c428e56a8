/*
 * Payment states with spaced Integer codes from 5 to 30, ascending in declaration order, plus a
 * code lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 支付状态
 */
@Getter
@AllArgsConstructor
public enum PaymentStatusEnum {
    PAYMENT_REQUIRED(5, "待支付"),
    PAYMENT_PENDING(10, "待收费"),
    PAYMENT_REQUIRE_CUSTOMER_PASSWORD(12, "待用户输入密码"),
    PAYMENT_CONFIRMED(15, "支付确认中"),
    PAYMENT_COMPLETED(20, "已支付"),
    PAYMENT_REFUND_CONFIRMED(22, "退款确认中"),
    PAYMENT_PARTIAL_REFUND(25, "已退款[部分退款]"),
    PAYMENT_REFUNDED(30, "已退款[全额退款]");

    private final Integer value;

    private final String desc;

    /**
     * Matches exact codes only: getValueEnum(20) is PAYMENT_COMPLETED, while 21 or null returns
     * null, so codes in the gaps never resolve.
     */
    public static PaymentStatusEnum getValueEnum(Integer value) {
        for (PaymentStatusEnum statusEnum : values()) {
            if (statusEnum.value.equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
