/*
 * Settlement methods 1 to 6, with the four insurance methods told apart by insured area per their
 * comments. One lookup returns the constant, and the other returns its label.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 结算方式（支付单 settlementMethod，亦存为挂号的 medicalType）
 */
@Getter
@AllArgsConstructor
public enum SettlementMethodEnum {
    STATUS_SELF_FUNDED(1, "自费"),
    STATUS_PENDING_ACCOUNT(2, "挂账"),
    /**
     * 参保地为空或 3601 开头（市医保）
     */
    STATUS_MEDICARE_STTLE(3, "医保结算"),
    /**
     * 参保地为 369900（省医保）
     */
    STATUS_MEDICARE_STTLE_PRVN(4, "省医保结算"),
    /**
     * 参保地 36 开头但非 3601 开头
     */
    STATUS_MEDICARE_STTLE_PRVN_OTHER(5, "省内异地医保结算"),
    /**
     * 参保地非 36 开头
     */
    STATUS_MEDICARE_STTLE_OUT_PRVN_OTHER(6, "省外异地医保结算");

    private final Integer value;

    private final String desc;

    /**
     * 静态 getDesc(Integer) 同名，Lombok 不再生成此 getter
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Linear scan on value.equals; null or unknown returns null.
     */
    public static SettlementMethodEnum getValueEnum(Integer value) {
        for (SettlementMethodEnum methodEnum : values()) {
            if (methodEnum.value.equals(value)) {
                return methodEnum;
            }
        }
        return null;
    }

    /**
     * Wraps getValueEnum so an unknown code yields null instead of a NullPointerException:
     * getDesc(4) gives the provincial label, and getDesc(9) gives null.
     */
    public static String getDesc(Integer value) {
        SettlementMethodEnum methodEnum = getValueEnum(value);
        return methodEnum == null ? null : methodEnum.desc;
    }
}
