/*
 * Maps out_order_payment, a payment order under an outpatient number. It holds the amounts owed,
 * paid, discounted and refunded, and the split between self-pay, personal account and fund. It
 * also keeps method, channel and type codes, the checker and the refund checker, and the insurance
 * settlement and refund settlement ids, with the raw settlement info as a string. Transient lists
 * can carry related OutOrder and OutOrderPaymentRecord rows; MyBatis-Plus never loads them with
 * the row.
 */
package com.eltavel.outpatient.api.model.order;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 门诊支付单
 */
@Data
@TableName("out_order_payment")
public class OutOrderPayment {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 支付单号
     */
    private String payOrderNo;

    private String payOrderName;

    private String outpatientNo;

    private Integer patientId;

    private String patientName;

    /**
     * 订单金额
     */
    private BigDecimal amount;

    /**
     * 应付金额
     */
    private BigDecimal totalAmount;

    /**
     * 实付金额
     */
    private BigDecimal actualPayment;

    /**
     * 优惠金额
     */
    private BigDecimal actualPreferentialPayment;

    private BigDecimal refundAmount;

    /**
     * 个人自费
     */
    private BigDecimal ownCost;

    /**
     * 个人账户支付
     */
    private BigDecimal payCost;

    /**
     * 基金支付
     */
    private BigDecimal pubCost;

    /**
     * 支付方式
     */
    private Integer paymentMethod;

    /**
     * 支付渠道
     */
    private String payChannel;

    /**
     * 支付类型（线上/线下）
     */
    private Integer paymentType;

    /**
     * 结算方式
     */
    private Integer settlementMethod;

    private Integer paymentStatus;

    private Date paymentTime;

    private Date paymentExpirationTime;

    /**
     * 支付交易流水号
     */
    private String paymentTransactionNo;

    /**
     * 收费次数
     */
    private Integer numberCharges;

    private Integer checkerId;

    private String checkerName;

    private Integer refundCheckerId;

    private String refundCheckerName;

    /**
     * Refund fields sit beside the payment fields, so one row holds both a payment and its refund.
     */
    private Date refundTime;

    private String refundTransactionNo;

    /**
     * 医保结算ID
     */
    private String setlId;

    private String refundSetlId;

    /**
     * 医保就诊ID
     */
    private String mdtrtId;

    /**
     * 医保人员编号
     */
    private String psnNo;

    /**
     * 险种类型
     */
    private String insutype;

    /**
     * 参保地医保区划
     */
    private String insuplcAdmdvs;

    /**
     * 医保结算信息
     */
    private String hsPayInfo;

    private String source;

    private Integer status;

    private String remark;

    /**
     * Not a column: null after a load until code fills it; OutOrder and OutOrderPaymentRecord also
     * carry payOrderNo.
     */
    @TableField(exist = false)
    private List<OutOrder> orderList;

    @TableField(exist = false)
    private List<OutOrderPaymentRecord> paymentRecordList;

    /**
     * Display labels for the codes above; not stored.
     */
    @TableField(exist = false)
    private String statusName;

    @TableField(exist = false)
    private String paymentMethodName;

    @TableField(exist = false)
    private String paymentStatusStr;

    @TableField(exist = false)
    private String settlementMethodName;
}
