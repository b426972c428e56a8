/*
 * Standard API envelope of code, message and data, built through static factories whose codes come
 * from the nested ResponseEnum. Callers test the result with isSuccess.
 */
package com.eltavel.outpatient.api.util;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口统一返回
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseData<T> {

    private String code;

    private String msg;

    private T data;

    public static <T> ResponseData<T> success() {
        return success(null);
    }

    /**
     * The unchecked cast lets any object fill T, so a wrong type only shows up when the caller
     * reads data.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResponseData<T> success(Object data) {
        return new ResponseData<>(ResponseEnum.SUCCESS.getCode(), ResponseEnum.SUCCESS.getMsg(), (T) data);
    }

    public static <T> ResponseData<T> error(String msg) {
        return error(ResponseEnum.ERROR.getCode(), msg);
    }

    /**
     * Error responses leave data null.
     */
    public static <T> ResponseData<T> error(String code, String msg) {
        ResponseData<T> responseData = new ResponseData<>();
        responseData.setCode(code);
        responseData.setMsg(msg);
        return responseData;
    }

    public boolean isSuccess() {
        // Compares with the constant first, so a null code counts as unsuccessful and isError
        // returns true.
        return ResponseEnum.SUCCESS.getCode().equals(code);
    }

    public boolean isError() {
        return !isSuccess();
    }

    /**
     * Codes are strings such as "200", not ints.
     */
    public enum ResponseEnum {
        SUCCESS("200", "操作成功"),
        BAD_REQUEST("400", "请求有误"),
        ERROR("500", "操作失败");

        private final String code;

        private final String msg;

        ResponseEnum(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
