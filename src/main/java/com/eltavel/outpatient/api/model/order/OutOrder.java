/*
 * Maps out_order, one charge order per row tied to an outpatient number and prescription number,
 * and sharing payOrderNo with OutOrderPayment, whose transient orderList can hold these orders. It
 * carries several BigDecimal amounts, integer codes for payment, delivery and data state, invoice
 * data, audit ids, and three transient labels that are never stored.
 */
package com.eltavel.outpatient.api.model.order;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 门诊订单
 */
@Data
@TableName("out_order")
public class OutOrder {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private String orderNo;

    /**
     * 支付单号
     */
    private String payOrderNo;

    private String outpatientNo;

    private String prescriptionNo;

    /**
     * 订单类型
     */
    private String orderType;

    /**
     * 订单项目名称
     */
    private String orderEntryName;

    private Integer patientId;

    private String patientName;

    private String patientCardNo;

    private String phone;

    private String medicalRecordNo;

    /**
     * 订单金额
     */
    private BigDecimal orderAmount;

    /**
     * 其他费用
     */
    private BigDecimal actualOtherPayment;

    private BigDecimal amount;

    private BigDecimal totalAmount;

    /**
     * 实付金额
     */
    private BigDecimal actualPayment;

    private BigDecimal creditAmount;

    private BigDecimal refundAmount;

    /**
     * 支付状态
     */
    private Integer paymentStatus;

    /**
     * 发药（配送）状态
     */
    private Integer deliveryStatus;

    /**
     * 数据状态
     */
    private Integer status;

    private String source;

    /**
     * 结算方式
     */
    private Integer settleTypeCode;

    private String settleTypeName;

    /**
     * 收费次数
     */
    private Integer numberCharges;

    private String invoiceNo;

    private Date invoiceTime;

    /**
     * dispenseDateTime is a String while the other times are Date, so the mapper does not treat it
     * as a time.
     */
    private String dispenseDateTime;

    private Date regTime;

    private String remark;

    private Integer createId;

    private Date createTime;

    private Integer updateId;

    private Date updateTime;

    /**
     * Display labels only: they are not columns and stay null until code sets them.
     */
    @TableField(exist = false)
    private String statusName;

    @TableField(exist = false)
    private String deliveryStatusName;

    @TableField(exist = false)
    private String paymentStatusStr;
}
