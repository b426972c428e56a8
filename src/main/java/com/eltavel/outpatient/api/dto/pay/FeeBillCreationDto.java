/*
 * Creates a pay order covering the listed orders under one outpatient number, with order, payable
 * and pending amounts, settlement method and a pending project number. The three amounts are
 * BigDecimal, so compare them with compareTo, since equals treats 10.0 and 10.00 as different.
 */
package com.eltavel.outpatient.api.dto.pay;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 支付单创建（订单收费）入参
 */
@Data
public class FeeBillCreationDto {

    private Integer tenantId;

    private String outpatientNo;

    /**
     * 订单编号
     */
    private List<String> orderNoList;

    private String payOrderName;

    /**
     * 订单金额
     */
    private BigDecimal amount;

    /**
     * 应付金额
     */
    private BigDecimal totalAmount;

    /**
     * 挂账金额
     */
    private BigDecimal pendingAmount;

    /**
     * 结算方式
     */
    private Integer settlementMethod;

    /**
     * 挂账项目编号
     */
    private String projectNo;

    /**
     * 支付单来源
     */
    private String source;

    /**
     * 操作来源
     */
    private String operatorSource;

    private Integer operatorId;

    private String operatorName;

    private String remark;
}
