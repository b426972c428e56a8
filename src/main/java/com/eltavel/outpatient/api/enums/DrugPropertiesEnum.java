/*
 * Drug property codes "1" to "4", with a lookup that returns the label.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 药品性质
 */
@Getter
@AllArgsConstructor
public enum DrugPropertiesEnum {
    ORDINARY("1", "普通药品"),
    ONE_SPIRIT("2", "精神药品（一类）"),
    TWO_SPIRIT("3", "精神药品（二类）"),
    NARCOTIZE("4", "麻醉药品");

    private final String value;

    private final String desc;

    /**
     * Returns the matching desc String rather than the constant; a null or unmatched code returns
     * null.
     */
    public static String getValueEnum(String value) {
        for (DrugPropertiesEnum propertiesEnum : values()) {
            if (propertiesEnum.value.equals(value)) {
                return propertiesEnum.desc;
            }
        }
        return null;
    }
}
