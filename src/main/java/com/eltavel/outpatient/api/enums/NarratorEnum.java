/*
 * Medical history narrator codes, with a code lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 病史陈述者：1、本人，2、其它
 */
@Getter
@AllArgsConstructor
public enum NarratorEnum {
    ONESELF(1, "本人"),
    OTHER(2, "其它");

    private final Integer value;

    private final String desc;

    /**
     * Linear scan; a null or unmatched value such as 3 returns null rather than OTHER.
     */
    public static NarratorEnum getEnum(Integer value) {
        for (NarratorEnum narratorEnum : values()) {
            if (narratorEnum.value.equals(value)) {
                return narratorEnum;
            }
        }
        return null;
    }
}
