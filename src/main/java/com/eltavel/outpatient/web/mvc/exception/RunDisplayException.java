/*
 * Unchecked exception carrying only a message; GlobalExceptionHandler returns that message as an
 * error response.
 */
package com.eltavel.outpatient.web.mvc.exception;

/**
 * 运行时异常，信息直接展示给用户
 */
public class RunDisplayException extends RuntimeException {

    public RunDisplayException(String message) {
        super(message);
    }
}
