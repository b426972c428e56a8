package com.eltavel.outpatient.api.hsModel.respones;

import lombok.Data;

/**
 * 移动支付创建订单输出
 */
@Data
public class MoveCreateOrderResponse {

    /**
     * 支付单号
     */
    private String payOrderNo;
}
