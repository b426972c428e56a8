/*
 * Generic code, message and data envelope. Its success factory borrows the code and message of
 * ResponseData's SUCCESS constant, so both types report success with the same code, "200".
 */
package com.eltavel.outpatient.api.util;

import lombok.Data;

/**
 * 通用返回（与 ResponseData 同结构，用于保存医保结算信息）
 */
@Data
public class BaseResponse<T> {

    private String code;

    private String msg;

    private T data;

    public static <T> BaseResponse<T> success(T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setCode(ResponseData.ResponseEnum.SUCCESS.getCode());
        response.setMsg(ResponseData.ResponseEnum.SUCCESS.getMsg());
        response.setData(data);
        return response;
    }
}
