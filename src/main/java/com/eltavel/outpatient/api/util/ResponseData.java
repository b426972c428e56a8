package com.eltavel.outpatient.api.util;

import lombok.Data;

/**
 * 接口统一返回
 */
@Data
public class ResponseData<T> {

    private String code;

    private String msg;

    private T data;

    public static <T> ResponseData<T> success() {
        return success(null);
    }

    public static <T> ResponseData<T> success(T data) {
        ResponseData<T> responseData = new ResponseData<>();
        responseData.setCode(ResponseEnum.SUCCESS.getCode());
        responseData.setMsg(ResponseEnum.SUCCESS.getMsg());
        responseData.setData(data);
        return responseData;
    }

    public static <T> ResponseData<T> error(String msg) {
        return error(ResponseEnum.ERROR.getCode(), msg);
    }

    public static <T> ResponseData<T> error(String code, String msg) {
        ResponseData<T> responseData = new ResponseData<>();
        responseData.setCode(code);
        responseData.setMsg(msg);
        return responseData;
    }

    public boolean isSuccess() {
        return ResponseEnum.SUCCESS.getCode().equals(code);
    }

    public boolean isError() {
        return !isSuccess();
    }

    public enum ResponseEnum {
        SUCCESS("200", "操作成功"),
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
