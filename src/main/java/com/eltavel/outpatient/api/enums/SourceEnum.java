/*
 * Three data source codes, "1" to "3", with labels and no lookup method.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 数据（订单、处方、操作）来源，与挂号来源编码一致
 */
@Getter
@AllArgsConstructor
public enum SourceEnum {
    ONLINE("1", "线上"),
    OFFLINE("2", "线下"),
    IHOS_ONLINE("3", "互联网医院");

    private final String value;

    private final String desc;
}
