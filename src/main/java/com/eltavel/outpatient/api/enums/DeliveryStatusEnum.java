/*
 * Dispensing and execution states with codes 0 to 6, plus a lookup that returns the constant.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 发药（执行）状态
 */
@Getter
@AllArgsConstructor
public enum DeliveryStatusEnum {
    DELIVERY_REQUIRED(0, "无需发药"),
    DELIVERY_SHIPPED(1, "待发药"),
    DELIVERY_SENT(2, "已发药"),
    DELIVERY_REFUNDED(3, "已退药"),
    DELIVERY_IN_PROGRESS(4, "执行中"),
    DELIVERY_COMPLETED(5, "已执行"),
    DELIVERY_PRINTED(6, "已打印");

    private final Integer value;

    private final String desc;

    /**
     * Linear scan with value.equals(arg); null or any code outside 0 to 6 returns null, so callers
     * must handle a missing constant.
     */
    public static DeliveryStatusEnum getValueEnum(Integer value) {
        for (DeliveryStatusEnum statusEnum : values()) {
            if (statusEnum.value.equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
