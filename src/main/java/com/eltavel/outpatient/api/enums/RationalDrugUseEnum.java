/*
 * Two rational drug use request tags, "1" review and "2" submit, with no lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 合理用药请求类型（TAG）
 */
@Getter
@AllArgsConstructor
public enum RationalDrugUseEnum {
    CHECK("1", "审查"),
    SUBMIT("2", "提交");

    private final String value;

    private final String desc;
}
