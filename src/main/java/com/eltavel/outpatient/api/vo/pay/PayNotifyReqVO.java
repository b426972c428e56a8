package com.eltavel.outpatient.api.vo.pay;

import lombok.Data;

/**
 * 支付结果通知
 */
@Data
public class PayNotifyReqVO {

    /**
     * 业务结果：SUCCESS / FAIL
     */
    private String resultCode;

    /**
     * 商户订单号（交易编号）
     */
    private String outTradeNo;
}
