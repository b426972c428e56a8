/*
 * Infusion sheet operation codes "0" to "4", declared in the order generate, dispense, check,
 * start, end; there is no lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 门诊输液单操作编码
 */
@Getter
@AllArgsConstructor
public enum OutInfusionOperateCodeEnum {
    GENERATE("0", "生成输液单"),
    DISPENSED("1", "配药"),
    CHECKED("2", "核对"),
    START("3", "开始输液"),
    END("4", "结束输液");

    private final String value;

    private final String label;
}
