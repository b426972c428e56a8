/*
 * Only the not-enabled state "0" has a constant, exposed via getValue and getDesc.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 治疗项目启用状态
 */
@Getter
@AllArgsConstructor
public enum TreatmentItemStatusEnum {
    UNENABLED("0", "未启用");

    private final String value;

    private final String desc;
}
