package com.eltavel.outpatient.api.hsModel.respones;

import lombok.Data;

/**
 * 移动支付订单查询输出
 */
@Data
public class MoveOrderInfoResponse {

    /**
     * 订单状态：6 已支付，7 已退款
     */
    private String ordStas;

    /**
     * 扩展数据（JSON：setlinfo、SETLINFO、setldetail）
     */
    private String extData;
}
