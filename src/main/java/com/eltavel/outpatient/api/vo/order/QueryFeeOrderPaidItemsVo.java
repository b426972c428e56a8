/*
 * One row per order type and entry name, carrying its paid total as a BigDecimal.
 */
package com.eltavel.outpatient.api.vo.order;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 已缴费项目（按订单类型汇总）
 */
@Data
public class QueryFeeOrderPaidItemsVo {

    private String orderType;

    private String orderEntryName;

    private BigDecimal totalAmount;
}
