/*
 * Carries one drug line of a prescription being saved, as a Lombok @Data bean with no logic of its
 * own; SavePrescriptionDto holds a list of these in drugList.
 */
package com.eltavel.outpatient.api.dto.prescription;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 保存处方的药品
 */
@Data
public class SavePrescriptionDrugsDto {

    /**
     * 药品编号（系统服务）
     */
    private String drugNo;

    private String drugName;

    private String internalCode;

    /**
     * 药品类型（处方按此拆分）
     */
    private String drugsType;

    private String specification;

    private String manufacturer;

    /**
     * 剂型
     */
    private String dosageForm;

    private String level;

    private String medicalInsuranceCode;

    private String insuranceDrugCode;

    /**
     * Doses, quantities and prices use BigDecimal so decimal amounts are not rounded by binary
     * floating point.
     */
    private BigDecimal singleDose;

    /**
     * Dose unit travels as display text plus a code, as do usage, frequency and quantity unit
     * below.
     */
    private String doseUnit;

    private String doseUnitCode;

    /**
     * 用法
     */
    private String drugUsage;

    private String usageCode;

    private String frequency;

    private String frequencyCode;

    private String frequencyRate;

    private Integer medicationDays;

    private BigDecimal quantity;

    private String quantityUnit;

    private String quantityUnitCode;

    /**
     * 最小包装单位名称（中药）
     */
    private String packSmallUnitsLabel;

    /**
     * 组号
     */
    private Integer groupNo;

    private Integer isSkinTest;

    private String skinTestResult;

    /**
     * 特殊说明
     */
    private String specialNotes;

    /**
     * 单价
     */
    private BigDecimal drugPriceAmount;

    private BigDecimal totalDrugAmount;

    /**
     * 进货价
     */
    private BigDecimal purchasePrice;

    /**
     * 库存数量
     */
    private Integer inventoryQuantity;

    /**
     * 药房ID
     */
    private String pharmacyId;
}
