/*
 * Holds one order row for the fee management list: order and outpatient numbers, patient, order
 * type and entry, total and numeric payment status.
 */
package com.eltavel.outpatient.api.vo.order;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 费用管理列表（一行一个订单）
 */
@Data
public class QueryFeeManagementVo {

    private String orderNo;

    private String outpatientNo;

    private String patientName;

    private String orderType;

    private String orderEntryName;

    private BigDecimal totalAmount;

    private Integer paymentStatus;
}
