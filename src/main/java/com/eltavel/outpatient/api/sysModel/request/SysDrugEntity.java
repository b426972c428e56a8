package com.eltavel.outpatient.api.sysModel.request;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 药品信息（HIS系统服务），查询时按ID传入
 */
@Data
public class SysDrugEntity {

    /**
     * 药品ID
     */
    private String id;

    /**
     * 内部编码
     */
    private String internalCode;

    /**
     * 药品名称
     */
    private String drugName;

    /**
     * 药品名称（药品目录名）
     */
    private String drugsName;

    /**
     * 第三方编码
     */
    private String thirdCode;

    /**
     * 规格
     */
    private String specifications;

    /**
     * 生产厂家
     */
    private String manufacturer;

    /**
     * 剂型（字典 we_dosage_form）
     */
    private String dosageForm;

    /**
     * 药品性质
     */
    private String drugProperties;

    /**
     * 医保等级
     */
    private String level;

    /**
     * 医保编码
     */
    private String medicalInsuranceCode;

    /**
     * 医保名称
     */
    private String medicalInsuranceName;

    /**
     * 默认用法（字典 we_medicine_usage / chn_medicine_usage）
     */
    private String usages;

    /**
     * 默认单次剂量
     */
    private String defaultSingleDose;

    /**
     * 默认单次剂量单位（字典 usage_unit）
     */
    private String defaultSingleDoseUnit;

    /**
     * 默认用量（每最小包装含剂量数）
     */
    private String defaultUsage;

    /**
     * 默认用量单位
     */
    private String defaultUsageUnit;

    /**
     * 包装规格（每大包装含最小包装数）
     */
    private String packSpecification;

    /**
     * 大包装单位（字典 unit_type）
     */
    private String packLargeUnits;

    /**
     * 零售价
     */
    private BigDecimal retailPrice;
}
