/*
 * Represents one prescription with its coded attributes, diagnosis, payment and delivery statuses,
 * amounts and drug list, and serves as the base class for several prescription views shown
 * alongside it. Lombok's @Data generates the accessors and equals/hashCode over these fields, and
 * the subclasses extend them with callSuper.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 西药/中成药处方及其药品
 */
@Data
public class WesternMedicinePrescriptionsVo {
    /**
     * 处方号
     */
    private String prescriptionNo;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 处方类型
     */
    private Integer prescriptionType;

    /**
     * Each ...Name field below holds the display text for the code declared just above it. No code
     * in this class keeps a pair in step, so both are set separately.
     */
    private String prescriptionTypeName;

    /**
     * 处方分类
     */
    private Integer prescriptionClassifyType;

    private String prescriptionClassifyTypeName;

    /**
     * 处方状态
     */
    private Integer prescriptionStatus;

    private String prescriptionStatusName;

    /**
     * 合理用药状态
     */
    private Integer rationalMedicationStatus;

    private String rationalMedicationStatusName;

    /**
     * 处方审核状态
     */
    private Integer prescriptionAuditStatus;

    private String prescriptionAuditStatusName;

    /**
     * 药房
     */
    private Integer pharmacy;

    private String pharmacyName;

    /**
     * 是否代煎
     */
    private Integer isDecoction;

    private String isDecoctionName;

    /**
     * 是否医保处方
     */
    private Integer isInsurancePrescription;

    private String isInsurancePrescriptionName;

    /**
     * 医保处方类型
     */
    private Integer insurancePrescriptionType;

    private String insurancePrescriptionTypeName;

    /**
     * 处方来源
     */
    private String source;

    private String sourceName;

    /**
     * 用药禁忌（JSON）
     */
    private String medicationTaboo;

    /**
     * 用药禁忌编码（JSON）
     */
    private String medicationTabooCode;

    /**
     * List form of the medicationTaboo JSON text. This class does no parsing, so the string and
     * the list are filled independently.
     */
    private List<String> medicationTabooList;

    /**
     * List form of medicationTabooCode, filled independently in the same way.
     */
    private List<String> medicationTabooCodeList;

    /**
     * 诊断编码
     */
    private String diagCode;

    /**
     * 诊断名称
     */
    private String diagName;

    /**
     * 支付状态
     */
    private Integer paymentStatus;

    /**
     * 发药状态
     */
    private Integer deliveryStatus;

    /**
     * 处方总金额
     */
    private BigDecimal totalPrescriptionAmount;

    /**
     * 药品总金额
     */
    private BigDecimal totalDrugsAmount;

    /**
     * 代煎费
     */
    private BigDecimal totalDecoctionAmount;

    /**
     * 药品
     */
    private List<WesternMedicineDrugsVo> drugList;
}
