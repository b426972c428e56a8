/*
 * Generates prefixed numbers from a two-letter prefix, a 14-digit yyyyMMddHHmmss timestamp and 6
 * random digits, 22 characters in all; for example, DD followed by the time and six digits.
 */
package com.eltavel.outpatient.api.util;

import cn.hutool.core.util.RandomUtil;

/**
 * 编号生成工具
 */
public class UUIDUtils {

    public static String getRandom(int length, boolean onlyNumber) {
        // With onlyNumber set, the result is digits only; otherwise hutool's randomString mixes
        // letters and digits.
        return onlyNumber ? RandomUtil.randomNumbers(length) : RandomUtil.randomString(length);
    }

    /**
     * 订单号
     */
    public static String getOrderNo() {
        return getNo("DD");
    }

    /**
     * 支付单号
     */
    public static String getPayOrderNo() {
        return getNo("ZF");
    }

    /**
     * 处方号
     */
    public static String getPrescriptionNo() {
        return getNo("CF");
    }

    /**
     * 交易流水号
     */
    public static String getTransactionNo() {
        return getNo("JY");
    }

    /**
     * 治疗单号
     */
    public static String getTreatmentNo() {
        return getNo("ZL");
    }

    private static String getNo(String prefix) {
        return prefix + DateUtils.getCurrentDate("yyyyMMddHHmmss") + getRandom(6, true);
    }
}
