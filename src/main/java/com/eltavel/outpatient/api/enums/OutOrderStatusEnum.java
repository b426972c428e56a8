/*
 * Only the normal data state, code 1, is defined, read through getValue and getLabel.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 门诊订单数据状态
 */
@Getter
@AllArgsConstructor
public enum OutOrderStatusEnum {
    NORMAL(1, "正常");

    private final Integer value;

    private final String label;
}
