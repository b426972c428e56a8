/*
 * Reservation states 2 to 4 as Integer codes with labels; code 1 has no constant, and there is no
 * lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 预约状态（1、已预约，由预约时写入）
 */
@Getter
@AllArgsConstructor
public enum ReservationStatusEnum {
    REGISTRATED(2, "已挂号"),
    TREATNENTED(3, "已接诊"),
    CANCEL(4, "已取消");

    private final Integer value;

    private final String desc;
}
