/*
 * Wraps one rational drug use reply: a success flag, a message and a payload of type T.
 */
package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import lombok.Data;

/**
 * 合理用药接口返回
 */
@Data
public class RationDrugUseResponse<T> {

    private boolean flag;

    private String msg;

    private T data;
}
