/*
 * Thin wrappers over hutool's DateUtil that format, parse and shift java.util.Date values with two
 * fixed patterns. The format and parse helpers return null for null input.
 */
package com.eltavel.outpatient.api.util;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static final String FULL_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String SIMPLE_PATTERN = "yyyy-MM-dd";

    public static Date getCurrentDate() {
        return new Date();
    }

    public static String getCurrentDate(String pattern) {
        return dateFormat(new Date(), pattern);
    }

    public static String getCurrentDateToString() {
        return dateToFullString(new Date());
    }

    public static String dateFormat(Date date, String pattern) {
        return date == null ? null : DateUtil.format(date, pattern);
    }

    public static String dateToFullString(Date date) {
        return dateFormat(date, FULL_PATTERN);
    }

    public static String dateToSimpleString(Date date) {
        return dateFormat(date, SIMPLE_PATTERN);
    }

    public static Date stringToFullDate(String date) {
        return date == null ? null : DateUtil.parse(date, FULL_PATTERN);
    }

    public static Date stringToSimpleDate(String date) {
        return date == null ? null : DateUtil.parse(date, SIMPLE_PATTERN);
    }

    /**
     * This method has no null check, unlike the format and parse helpers.
     */
    public static Date addDays(Date date, Integer days) {
        return DateUtil.offsetDay(date, days);
    }

    /**
     * 根据身份证号获取出生日期
     */
    public static String getBirthDayFromIdCard(String idCard) {
        // Reads the characters at indexes 6 to 13 as yyyyMMdd and reformats them as yyyy-MM-dd, so
        // the input needs at least 14 characters. For example, a value with 19900215 at those
        // positions gives 1990-02-15.
        return dateToSimpleString(DateUtil.parse(idCard.substring(6, 14), "yyyyMMdd"));
    }
}
