/*
 * Gender codes 1 and 2, with a code lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 性别
 */
@Getter
@AllArgsConstructor
public enum GenderEnum {
    MALE(1, "男"),
    FEMALE(2, "女");

    private final Integer value;

    private final String desc;

    /**
     * Returns null for null or any other code such as 0, so an unknown gender maps to no constant.
     */
    public static GenderEnum getEnum(Integer value) {
        for (GenderEnum genderEnum : values()) {
            if (genderEnum.value.equals(value)) {
                return genderEnum;
            }
        }
        return null;
    }
}
