/*
 * Maps out_order_payment_record, a ledger row for one payment or refund event. It is linked by
 * payOrderNo to OutOrderPayment and by orderNo to OutOrder, and holds its own transaction number,
 * operation type, amounts, and method and status codes. Eight transient label fields carry display
 * names for those codes and are never stored.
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
 * 门诊订单支付记录（一笔订单的一次支付或退款）
 */
@Data
@TableName("out_order_payment_record")
public class OutOrderPaymentRecord {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String payOrderNo;

    private String orderNo;

    /**
     * 交易编号
     */
    private String transactionNumber;

    private String patientName;

    /**
     * 操作类型
     */
    private Integer operationType;

    private Integer quantity;

    private BigDecimal amount;

    private BigDecimal totalAmount;

    private BigDecimal actualPayment;

    private Integer paymentMethod;

    private Integer paymentType;

    private Integer settlementMethod;

    private Integer medicalInsuranceType;

    private Integer paymentStatus;

    private Integer deliveryStatus;

    private Date paymentTime;

    private Integer checkerId;

    private String checkerName;

    private Integer status;

    private Date createTime;

    /**
     * Labels for the integer codes above; left out of all SQL and null until code sets them.
     */
    @TableField(exist = false)
    private String statusName;

    @TableField(exist = false)
    private String operationTypeName;

    @TableField(exist = false)
    private String paymentTypeName;

    @TableField(exist = false)
    private String paymentMethodName;

    @TableField(exist = false)
    private String paymentStatusName;

    @TableField(exist = false)
    private String deliveryStatusName;

    @TableField(exist = false)
    private String settlementMethodName;

    @TableField(exist = false)
    private String medicalInsuranceTypeName;
}
