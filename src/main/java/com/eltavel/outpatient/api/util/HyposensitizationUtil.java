/*
 * Masks names, phone numbers and card numbers by keeping a few characters at each end and
 * replacing the rest with asterisks. Blank or short values come back unchanged.
 */
package com.eltavel.outpatient.api.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 脱敏：姓名、手机号、证件号（卡号）
 */
public class HyposensitizationUtil {

    /**
     * 姓名：两个字留姓，三个字及以上留首尾，如 张*、欧*娜
     */
    public static String hyposensitizationForName(String name) {
        if (StringUtils.isBlank(name) || name.length() < 2) {
            return name;
        }
        if (name.length() == 2) {
            return name.charAt(0) + "*";
        }
        return mask(name, 1, 1);
    }

    /**
     * 手机号：留前3位后4位
     */
    public static String hyposensitizationForPhone(String phone) {
        // Values under 8 characters are returned unmasked. For example, 12345678901 becomes
        // 123****8901.
        if (StringUtils.isBlank(phone) || phone.length() < 8) {
            return phone;
        }
        return mask(phone, 3, 4);
    }

    /**
     * 证件号、卡号：留前4位后4位
     */
    public static String hyposensitizationForCardNo(String cardNo) {
        if (StringUtils.isBlank(cardNo) || cardNo.length() < 9) {
            return cardNo;
        }
        return mask(cardNo, 4, 4);
    }

    private static String mask(String str, int front, int end) {
        // The star count is the length minus the kept characters, and the callers' length checks
        // keep it at one or more.
        return str.substring(0, front) + StringUtils.repeat('*', str.length() - front - end) + str.substring(str.length() - end);
    }
}
