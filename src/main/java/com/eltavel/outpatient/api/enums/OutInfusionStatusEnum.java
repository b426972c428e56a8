/*
 * Infusion sheet states "1" to "3", with a code lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 门诊输液单状态
 */
@Getter
@AllArgsConstructor
public enum OutInfusionStatusEnum {
    READY_INFUSION("1", "待输液"),
    START_INFUSION("2", "输液中"),
    END_INFUSION("3", "已结束");

    private final String value;

    private final String label;

    /**
     * Returns the constant, not its label; null or unknown codes return null, so getEnumLabel("4")
     * is null.
     */
    public static OutInfusionStatusEnum getEnumLabel(String value) {
        for (OutInfusionStatusEnum statusEnum : values()) {
            if (statusEnum.value.equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
