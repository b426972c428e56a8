/*
 * Registration source codes "1" to "4", with a linear lookup by code.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 挂号（就诊）来源
 */
@Getter
@AllArgsConstructor
public enum AdmissionSourceEnum {
    ONLINE("1", "线上"),
    OFFINE("2", "线下"),
    NET_HOSPITAL("3", "互联网医院"),
    PUBLIC_ACCOUNT("4", "公众号");

    private final String value;

    private final String desc;

    /**
     * Scans values() with value.equals(arg), so a null or unknown code such as "5" returns null
     * instead of throwing.
     */
    public static AdmissionSourceEnum getEnum(String value) {
        for (AdmissionSourceEnum sourceEnum : values()) {
            if (sourceEnum.value.equals(value)) {
                return sourceEnum;
            }
        }
        return null;
    }
}
