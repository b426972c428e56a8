package com.eltavel.outpatient.api.dto.infusionOfFluids;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 门诊输液单药品
 */
@Data
public class SaveInfusionOfFluidsDetailDto {
    /**
     * 药品编号
     */
    private String drugsId;

    /**
     * 药品名称
     */
    private String drugsName;

    /**
     * 规格
     */
    private String specifications;

    /**
     * 组号
     */
    private Integer groupNo;

    /**
     * 用法编码
     */
    private String usageCode;

    /**
     * 用法名称
     */
    private String drugUsage;

    /**
     * 单次剂量
     */
    private BigDecimal singleDose;

    /**
     * 单次剂量单位编码
     */
    private String doseUnitCode;

    /**
     * 单次剂量单位
     */
    private String doseUnit;

    /**
     * 用药频率编码
     */
    private String frequencyCode;

    /**
     * 用药频率名称
     */
    private String frequencyName;

    /**
     * 用药天数
     */
    private Integer medicationDays;

    /**
     * 输液速度
     */
    private String drippingVelocity;
}
