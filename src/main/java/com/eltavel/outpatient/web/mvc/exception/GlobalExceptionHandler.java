/*
 * Turns BusinessException and RunDisplayException thrown from controllers into ResponseData error
 * bodies. Any other exception is not handled here.
 */
package com.eltavel.outpatient.web.mvc.exception;

import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.util.ResponseData;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 把业务异常的信息返回给调用方
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    public ResponseData<Object> businessException(BusinessException e) {
        // BusinessException supplies its own code along with the message.
        return ResponseData.error(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(RunDisplayException.class)
    public ResponseData<Object> runDisplayException(RunDisplayException e) {
        // RunDisplayException has only a message, so the message-only overload of
        // ResponseData.error is used.
        return ResponseData.error(e.getMessage());
    }
}
