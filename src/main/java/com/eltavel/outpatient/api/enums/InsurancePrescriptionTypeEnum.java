/*
 * One insurance prescription type, the regular prescription with code 1; no lookup method.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 医保处方类型
 */
@Getter
@AllArgsConstructor
public enum InsurancePrescriptionTypeEnum {
    REGULAR_PRESCRIPTION(1, "普通处方");

    private final Integer value;

    private final String desc;
}
