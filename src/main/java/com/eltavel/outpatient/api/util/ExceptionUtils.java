/*
 * When a check fails, logs the message at error level and throws BusinessException with the given
 * code. The int overload treats counts below 1 as failure, e.g. an update that changed 0 rows.
 */
package com.eltavel.outpatient.api.util;

import com.eltavel.outpatient.api.exception.BusinessException;

import org.slf4j.Logger;

/**
 * 异常工具
 */
public class ExceptionUtils {

    /**
     * 条件成立时记录日志并抛出业务异常
     */
    public static void createException(Logger logger, boolean condition, String code, String message) {
        if (condition) {
            logger.error(message);
            throw new BusinessException(code, message);
        }
    }

    /**
     * 影响行数不足一行时记录日志并抛出业务异常
     */
    public static void createException(Logger logger, int count, String code, String message) {
        createException(logger, count < 1, code, message);
    }
}
