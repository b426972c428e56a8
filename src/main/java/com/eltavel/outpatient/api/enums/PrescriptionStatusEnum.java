/*
 * Prescription states 0 to 3, including archived as 2, with a code-to-label lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 处方状态（与数据状态一致：0 删除，1 正常，3 作废）
 */
@Getter
@AllArgsConstructor
public enum PrescriptionStatusEnum {
    STATUS_DELETE(0, "已删除"),
    STATUS_NORMAL(1, "正常"),
    STATUS_FILE(2, "已归档"),
    STATUS_VOID(3, "已作废");

    private final Integer value;

    private final String desc;

    /**
     * Returns the label String, not the constant: getValueEnum(3) gives STATUS_VOID's label, and
     * null or any other code gives null.
     */
    public static String getValueEnum(Integer value) {
        for (PrescriptionStatusEnum statusEnum : values()) {
            if (statusEnum.value.equals(value)) {
                return statusEnum.desc;
            }
        }
        return null;
    }
}
