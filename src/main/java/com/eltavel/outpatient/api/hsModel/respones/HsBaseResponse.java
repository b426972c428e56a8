package com.eltavel.outpatient.api.hsModel.respones;

import lombok.Data;

/**
 * 医保平台交易统一返回
 */
@Data
public class HsBaseResponse<T> {

    /**
     * 交易输出
     */
    private T output;

    /**
     * 错误信息
     */
    private String err_msg;
}
