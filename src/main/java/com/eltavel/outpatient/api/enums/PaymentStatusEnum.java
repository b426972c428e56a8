package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 支付状态
 */
@Getter
@AllArgsConstructor
public enum PaymentStatusEnum {
    PAYMENT_REQUIRED(0, "待支付"),
    PAYMENT_PENDING(1, "待收费"),
    PAYMENT_REQUIRE_CUSTOMER_PASSWORD(2, "待用户输入密码"),
    PAYMENT_CONFIRMED(3, "支付确认中"),
    PAYMENT_COMPLETED(4, "已支付"),
    PAYMENT_REFUND_CONFIRMED(5, "退款确认中"),
    PAYMENT_PARTIAL_REFUND(6, "部分退款"),
    PAYMENT_REFUNDED(7, "已退款");

    private final Integer value;

    private final String desc;

    public static PaymentStatusEnum getValueEnum(Integer value) {
        for (PaymentStatusEnum statusEnum : values()) {
            if (statusEnum.value.equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
