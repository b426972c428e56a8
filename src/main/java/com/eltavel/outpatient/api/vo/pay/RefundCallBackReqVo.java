package com.eltavel.outpatient.api.vo.pay;

import lombok.Data;

/**
 * 退款结果通知
 */
@Data
public class RefundCallBackReqVo {

    /**
     * 返回状态码：SUCCESS / FAIL
     */
    private String returnCode;

    /**
     * 商户退款单号（交易编号）
     */
    private String outRefundNo;
}
