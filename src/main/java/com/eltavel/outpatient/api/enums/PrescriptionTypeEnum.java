/*
 * Two prescription types, Western medicine 1 and herbal pieces 2, with a code-to-label lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 处方类型
 */
@Getter
@AllArgsConstructor
public enum PrescriptionTypeEnum {
    WESTERN_MEDICINE(1, "西药"),
    TRADITIONAL_CHINESEMEDICINEDRINK(2, "中药饮片");

    private final Integer value;

    private final String desc;

    /**
     * Returns desc; null or any code other than 1 and 2 returns null.
     */
    public static String getValueEnum(Integer value) {
        for (PrescriptionTypeEnum typeEnum : values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum.desc;
            }
        }
        return null;
    }
}
