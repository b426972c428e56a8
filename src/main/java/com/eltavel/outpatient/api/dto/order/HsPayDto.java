/*
 * Carries an offline insurance settlement for one pay order: the handler and sign-in number, the
 * account-use and settlement-way codes, and the self-paid part's method, amount, time and
 * transaction number. Fields with underscores, such as opter_type, get accessors like
 * getOpter_type. OnlineHsPayDto extends this class.
 */
package com.eltavel.outpatient.api.dto.order;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 医保结算（线下，按预结算结果结算）入参
 */
@Data
public class HsPayDto {

    private Integer tenantId;

    /**
     * 支付单号（预结算结果以此为键缓存）
     */
    private String payOrderNo;

    /**
     * 操作来源：1 线上，2 线下，3 互联网医院
     */
    private String operatorSource;

    /**
     * 经办人类别
     */
    private String opter_type;

    /**
     * 经办人ID
     */
    private String opter;

    /**
     * 经办人姓名
     */
    private String opter_name;

    /**
     * 签到编号
     */
    private String sign_no;

    /**
     * 个人账户使用标志
     */
    private String acctUsedFlag;

    /**
     * 个人结算方式
     */
    private String psnSetlway;

    /**
     * 个人自费部分的支付方式
     */
    private Integer paymentMethod;

    /**
     * 实付金额
     */
    private BigDecimal actualPayment;

    /**
     * 支付时间（yyyy-MM-dd HH:mm:ss）
     */
    private String paymentTime;

    /**
     * 支付交易流水号
     */
    private String paymentTransactionNo;
}
