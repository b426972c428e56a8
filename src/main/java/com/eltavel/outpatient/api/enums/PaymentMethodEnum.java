/*
 * Payment methods with Integer codes, labels and a channel key, plus a code lookup under two
 * names.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 支付方式
 */
@Getter
@AllArgsConstructor
public enum PaymentMethodEnum {
    PAY_WECHAT(1, "微信支付", "WECHAT"),
    PAY_ICBC(2, "工商银行", "ICBC"),
    PAY_MEDICAL_INSURANCE(3, "医保支付", "MEDICAL_INSURANCE"),
    PAY_PENDINGACCOUNT(4, "挂账", "PENDING_ACCOUNT");

    private final Integer value;

    private final String desc;

    /**
     * 支付渠道
     */
    private final String payChannel;

    /**
     * Linear scan on value.equals; null or an unlisted code such as 5 returns null.
     */
    public static PaymentMethodEnum getEnum(Integer value) {
        for (PaymentMethodEnum methodEnum : values()) {
            if (methodEnum.value.equals(value)) {
                return methodEnum;
            }
        }
        return null;
    }

    /**
     * Same result as getEnum; for example, getValueEnum(1) is PAY_WECHAT.
     */
    public static PaymentMethodEnum getValueEnum(Integer value) {
        return getEnum(value);
    }
}
