/*
 * Registration status codes 1 to 6, with a code-to-label lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 挂号状态
 */
@Getter
@AllArgsConstructor
public enum AdmissionStatusEnum {
    TO_BE_RECEIVED(1, "待接诊"),
    TREATNENTED(2, "已接诊"),
    ARCHIVED(3, "已归档"),
    DOCTOR_CANCEL(4, "医生取消"),
    PATIENT_CANCEL(5, "患者取消"),
    RETIRMENT(6, "已退号");

    private final Integer value;

    private final String desc;

    /**
     * Returns the label, not the constant: getDesc(2) gives TREATNENTED's label, and
     * Integer.equals makes a null or unknown code such as 7 return null.
     */
    public static String getDesc(Integer value) {
        for (AdmissionStatusEnum statusEnum : values()) {
            if (statusEnum.value.equals(value)) {
                return statusEnum.desc;
            }
        }
        return null;
    }
}
