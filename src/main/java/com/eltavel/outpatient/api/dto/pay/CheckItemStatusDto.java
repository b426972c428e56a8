package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 待缴费明细（校验项目启用状态）
 */
@Data
public class CheckItemStatusDto {

    /**
     * 订单类型
     */
    private String orderType;

    /**
     * 处方单号 / 治疗单号
     */
    private String prescriptionNo;

    /**
     * 支付状态
     */
    private Integer paymentStatus;
}
