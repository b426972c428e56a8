/*
 * Describes one drug on a prescription: identity, quantity, coded attributes each paired with a
 * display-name field, linked diagnosis, pharmacy stock, price and amount, and settlement method.
 * Lombok @Data supplies the accessors. Nothing here computes the name fields from their codes or
 * the amount from price and quantity, so callers must fill each one.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 处方药品
 */
@Data
public class WesternMedicineDrugsVo {
    /**
     * 药品编号
     */
    private String drugNo;

    /**
     * 药品名称
     */
    private String drugName;

    /**
     * 数量
     */
    private BigDecimal quantity;

    /**
     * 药品属性
     */
    private String drugProperties;

    /**
     * Display label for the drugProperties code above; each later ...Name field mirrors its code
     * in the same way.
     */
    private String drugPropertiesName;

    /**
     * 剂型
     */
    private String dosageForm;

    private String dosageFormName;

    /**
     * 默认用法
     */
    private String defaultUsage;

    private String defaultUsageName;

    /**
     * 包装单位
     */
    private String packSpecification;

    private String packSpecificationName;

    /**
     * 医保审批标志
     */
    private String medicalInsuranceAuditFlag;

    private String medicalInsuranceAuditFlagName;

    /**
     * 是否皮试
     */
    private Integer isSkinTest;

    /**
     * Text form of the Integer isSkinTest flag above.
     */
    private String isSkinTestName;

    /**
     * 诊断编码
     */
    private String diagCode;

    /**
     * 诊断名称
     */
    private String diagName;

    /**
     * 药房库存
     */
    private Integer actualInventory;

    /**
     * 药品单价
     */
    private BigDecimal drugPriceAmount;

    /**
     * 药品金额
     */
    private BigDecimal totalDrugAmount;

    /**
     * 结算方式
     */
    private String settlementMethod;
}
