package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 移动支付订单查询入参（医保平台），也作支付、退款通知的入参
 */
@Data
public class MoveOrderInfoRequest {

    /**
     * 支付单号
     */
    private String payOrderNo;

    /**
     * 患者自付部分的支付方式
     */
    private Integer paymentMethod;

    /**
     * 配送状态
     */
    private Integer deliverystationno;

    /**
     * 扩展内容（退款结算信息）
     */
    private String expContent;

    /**
     * 经办人
     */
    private String opter;

    /**
     * 经办人姓名
     */
    private String opter_name;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
