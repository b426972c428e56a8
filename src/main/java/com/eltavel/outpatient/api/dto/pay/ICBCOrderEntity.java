package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 工行订单结果（SDK服务）
 */
@Data
public class ICBCOrderEntity {

    /**
     * 订单状态：0 未支付，1 已支付，2 已退款
     */
    private String settleStatus;

    /**
     * 银行订单号
     */
    private String bankOrderid;
}
