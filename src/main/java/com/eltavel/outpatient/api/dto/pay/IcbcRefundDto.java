package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 工行退款入参（SDK服务），也作工行全额退款接口的入参
 */
@Data
public class IcbcRefundDto {

    /**
     * 原商户订单号（支付单号）
     */
    private String oriOrderNo;

    /**
     * 原交易时间 yyyyMMddHHmmss
     */
    private String oriTxDate;

    /**
     * 距可退款截止日的剩余天数
     */
    private Integer payDays;

    /**
     * 退款金额（分）
     */
    private Integer refundFee;

    /**
     * 机构ID
     */
    private Integer tenantId;

    /**
     * 操作人ID
     */
    private Integer userId;

    /**
     * 操作人姓名
     */
    private String userName;
}
