/*
 * Two medical record kinds, record and course entry, as Integer codes with labels and no lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 门诊病历类型
 */
@Getter
@AllArgsConstructor
public enum OutMedicalRecordTypeEnum {
    MEDICAL_RECORD(1, "病历"),
    DISEASE_COURSE(2, "病程");

    private final Integer value;

    private final String desc;
}
