/*
 * Defines codes 1, 2 and 3 as constants with labels; there is no lookup method, only Lombok
 * getters.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 记录状态（治疗项目、订单支付记录等）：0 删除，1 正常，2 已过期，3 已作废
 */
@Getter
@AllArgsConstructor
public enum PaymentRecordsStatusEnum {
    STATUS_NORMAL(1, "正常"),
    STATUS_EXPIRED(2, "已过期"),
    STATUS_VOID(3, "已作废");

    private final Integer value;

    private final String desc;
}
