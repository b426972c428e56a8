package com.eltavel.outpatient.api.sysModel.respones;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 药房药品库存信息（HIS系统服务）
 */
@Data
public class SysDrugPharmacySimpleVo {

    /**
     * 药品ID
     */
    private String drugsId;

    /**
     * 药品名称
     */
    private String drugsName;

    /**
     * 药品类型
     */
    private String drugsType;

    /**
     * 药品性质
     */
    private String drugProperties;

    /**
     * 内部编码
     */
    private String internalCode;

    /**
     * 医保等级
     */
    private String level;

    /**
     * 生产厂家
     */
    private String manufacturer;

    /**
     * 医保编码
     */
    private String medicalInsuranceCode;

    /**
     * 规格
     */
    private String specifications;

    /**
     * 零售价
     */
    private BigDecimal retailPrice;

    /**
     * 进货价
     */
    private BigDecimal purchasePrice;

    /**
     * 实际库存数量
     */
    private Integer actualInventory;
}
