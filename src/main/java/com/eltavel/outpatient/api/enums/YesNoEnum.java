/*
 * Integer flags 0 and 1, plus -1 for delete, each with a name; there is no lookup method.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 是否（合理用药状态另有删除）
 */
@Getter
@AllArgsConstructor
public enum YesNoEnum {
    NO(0, "否"),
    YES(1, "是"),
    DELETE(-1, "删除");

    private final Integer value;

    private final String name;
}
