/*
 * Unchecked exception that carries a string code alongside the message.
 */
package com.eltavel.outpatient.api.exception;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    /**
     * Final and set once; the two-argument constructor is the only place it is assigned.
     */
    private final String code;

    /**
     * The message-only form defaults the code to "500".
     */
    public BusinessException(String message) {
        this("500", message);
    }

    public BusinessException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
