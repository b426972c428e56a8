/*
 * Prescription classifications 1 to 5, each with a label and a pharmacy code equal to its value.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 处方分类
 */
@Getter
@AllArgsConstructor
public enum PrescriptionClassifyTypeEnum {
    NORMAL(1, "普通处方", 1),
    DUAL(2, "双通道处方", 2),
    THIRD(3, "第三方（代煎推送）处方", 3),
    ONESELF(4, "自备药处方", 4),
    PUSH(5, "推送处方", 5);

    private final Integer value;

    private final String desc;

    /**
     * 药房编码（存入处方的分类编码）
     */
    private final Integer pharmacyCode;

    /**
     * Returns desc for a value, so getValueEnum(2) gives the dual-channel label; null or unknown
     * returns null.
     */
    public static String getValueEnum(Integer value) {
        for (PrescriptionClassifyTypeEnum typeEnum : values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum.desc;
            }
        }
        return null;
    }
}
