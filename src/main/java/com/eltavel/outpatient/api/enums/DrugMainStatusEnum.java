/*
 * Single constant, code 2, for the main drug state; no lookup method is defined.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 互联网医院处方药品主状态（发药状态回传）
 */
@Getter
@AllArgsConstructor
public enum DrugMainStatusEnum {
    FINISH(2, "已发药");

    private final Integer value;

    private final String desc;
}
