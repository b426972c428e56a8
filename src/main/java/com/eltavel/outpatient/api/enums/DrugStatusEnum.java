/*
 * Only the not-enabled state, code "0", is defined, with no lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 药品启用状态
 */
@Getter
@AllArgsConstructor
public enum DrugStatusEnum {
    UN_ENDBLED("0", "未启用");

    private final String value;

    private final String desc;
}
