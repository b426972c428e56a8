/*
 * Data states 0, 1 and 3, each carried both as an Integer and as the matching String digit.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 门诊数据状态
 */
@Getter
@AllArgsConstructor
public enum OutpatientDataStatusEnum {
    DELETE(0, "0", "删除"),
    NORMAL(1, "1", "正常"),
    STATUS_VOID(3, "3", "已作废");

    private final Integer value;

    private final String stringValue;

    private final String desc;
}
