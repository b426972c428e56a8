/*
 * Carries one payment for a pay order: order, payable and pending amounts, pending project number,
 * payment method and type, an optional payment code, the operator, and patient contact details.
 */
package com.eltavel.outpatient.api.dto.pay;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 支付入参
 */
@Data
public class PayDto {

    private Integer tenantId;

    private String payOrderNo;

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
     * 挂账项目编号
     */
    private String projectNo;

    /**
     * 支付方式
     */
    private Integer paymentMethod;

    /**
     * 支付类型：1 在线支付，2 线下支付
     */
    private Integer paymentType;

    /**
     * 付款码（工行付款码支付）
     */
    private String authCode;

    /**
     * 操作来源
     */
    private String operatorSource;

    private Integer operatorId;

    private String operatorName;

    private String medicalRecordNo;

    /**
     * Sex as an Integer code, whereas FastPrescriptionDto uses a String.
     */
    private Integer patientSex;

    private String patientCardNo;

    private String phone;
}
