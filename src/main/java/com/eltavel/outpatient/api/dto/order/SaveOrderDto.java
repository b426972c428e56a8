/*
 * Carries one order to save: its admission and outpatient number, the prescription or treatment
 * item it charges, patient details, amounts, registration time, source and settlement type.
 */
package com.eltavel.outpatient.api.dto.order;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 订单保存
 */
@Data
public class SaveOrderDto {

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 挂号（就诊）记录ID
     */
    private Integer admissionId;

    private String outpatientNo;

    /**
     * 处方编号（治疗项目为项目ID）
     */
    private String prescriptionNo;

    /**
     * 处方类型：5 双通道处方
     */
    private String prescriptionType;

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

    /**
     * Registration time as java.util.Date, unlike the text dates in the query classes.
     */
    private Date regTime;

    private String source;

    private String remark;

    /**
     * Settlement type as a numeric code, with its display text in settleTypeName.
     */
    private Integer settleTypeCode;

    private String settleTypeName;
}
