/*
 * Requests an insurance refund for one pay order, naming the handler and sign-in number; here the
 * handler type field is opterType, while HsPayDto uses opter_type.
 */
package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 医保退费入参
 */
@Data
public class HsRefundDto {

    private Integer tenantId;

    private String payOrderNo;

    /**
     * 操作来源
     */
    private String operatorSource;

    /**
     * 经办人类别
     */
    private String opterType;

    /**
     * 经办人ID
     */
    private String opter;

    private String opterName;

    /**
     * 签到编号
     */
    private String sign_no;
}
