/*
 * Random digit codes from hutool. The outpatient number is 20 characters long, and within one
 * second only its last 4 digits vary.
 */
package com.eltavel.outpatient.api.util;

import cn.hutool.core.util.RandomUtil;

/**
 * 随机编码工具
 */
public class RandomCodeUtils {

    /**
     * 门诊号：MZ + 年月日时分秒 + 4 位随机数字
     */
    public static String getOutPatientNo() {
        return "MZ" + DateUtils.getCurrentDate("yyyyMMddHHmmss") + RandomUtil.randomNumbers(4);
    }

    /**
     * 6 位随机数字
     */
    public static String sixRandom() {
        return RandomUtil.randomNumbers(6);
    }
}
