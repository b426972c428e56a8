/*
 * Fee categories keyed by Integer codes 0 to 6, where 0 and 1 carry the same self-pay label.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 医保类型（费别），编码与结算方式 SettlementMethodEnum 一致（挂号 medicalType 存结算方式）
 */
@Getter
@AllArgsConstructor
public enum MedicalInsuranceTypeEnum {
    NON_MEDICARE(0, "自费"),
    SELF_FUNDED(1, "自费"),
    PENDING_ACCOUNT(2, "挂账"),
    CITY_MEDICARE(3, "市医保"),
    PROVINCE_MEDICARE(4, "省医保"),
    PROVINCE_OTHER_MEDICARE(5, "省内异地医保"),
    OUT_PROVINCE_MEDICARE(6, "省外异地医保");

    private final Integer value;

    private final String desc;

    /**
     * Returns the constant, so 0 gives NON_MEDICARE and 1 gives SELF_FUNDED even though their
     * labels match; null or unknown returns null.
     */
    public static MedicalInsuranceTypeEnum getEnum(Integer value) {
        for (MedicalInsuranceTypeEnum typeEnum : values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum;
            }
        }
        return null;
    }
}
