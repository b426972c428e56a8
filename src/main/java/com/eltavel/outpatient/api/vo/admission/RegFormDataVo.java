/*
 * Gathers the values printed on a registration slip: patient identity, department and doctor,
 * queue number, fee, payment details and insurance amounts. Lombok's @Data builds the accessors.
 */
package com.eltavel.outpatient.api.vo.admission;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 挂号单打印数据（由挂号记录、支付单按同名属性复制）
 */
@Data
public class RegFormDataVo {

    private String outpatientNo;

    private String medicalRecordNo;

    private Integer patientId;

    private String patientName;

    private String patientSex;

    private Integer patientAge;

    private String patientCardNo;

    private String phone;

    private String hospitalName;

    private String deptName;

    private String doctorName;

    /**
     * 医疗类别（医保结算时为医保医疗类别）
     */
    private String medicalType;

    private String outpatientType;

    /**
     * 候诊号
     */
    private Integer waitNo;

    private Date regTime;

    /**
     * 挂号费
     */
    private BigDecimal regFee;

    private String payOrderNo;

    /**
     * Payment method, settlement method and payment status are kept as numeric codes, and this
     * class holds no label text for them.
     */
    private Integer paymentMethod;

    private Integer settlementMethod;

    private Integer paymentStatus;

    private Date paymentTime;

    /**
     * 收费员
     */
    private String checkerName;

    /**
     * 医保个人账户余额（医保结算时取结算信息），自费时为 0
     */
    private BigDecimal balc = BigDecimal.ZERO;

    /**
     * 个人现金支付
     */
    private BigDecimal ownPayAmt;

    /**
     * 挂号费合计
     */
    private BigDecimal regFeeTotal;
}
