/*
 * Two order settlement types with codes 3 and 4, read through Lombok getters getCode and getDesc;
 * there is no lookup.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 订单结算类型（OutOrder.settleTypeCode）
 */
@Getter
@AllArgsConstructor
public enum OrderSettleTypeEnum {
    /**
     * 医保自费：随医保结算，医院审批标志为不通过
     */
    HS_SELF(3, "医保自费"),
    /**
     * 现金自费：非医疗保险结算，不可参与医保结算
     */
    CASH_SELF(4, "现金自费");

    private final Integer code;

    private final String desc;
}
