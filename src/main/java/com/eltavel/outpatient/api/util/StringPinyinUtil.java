/*
 * Returns pinyin initials through hutool with an empty separator, so the letters run together.
 * Null input returns null.
 */
package com.eltavel.outpatient.api.util;

import cn.hutool.extra.pinyin.PinyinUtil;

/**
 * 汉字拼音
 */
public class StringPinyinUtil {

    /**
     * 取每个汉字拼音的首字母（小写），非汉字原样保留，如 张三 -> zs
     */
    public static String toFirstChar(String chinese) {
        return chinese == null ? null : PinyinUtil.getFirstLetter(chinese, "");
    }
}
