package com.eltavel.outpatient.api.sysModel.respones;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 治疗项目下的收费项（HIS系统服务）
 */
@Data
public class SysTreatmentChargeVo {

    /**
     * 收费项编码
     */
    private String chargeItemCode;

    /**
     * 收费项名称
     */
    private String chargeItemName;

    /**
     * 收费项医保等级
     */
    private String chargeItemLevel;

    /**
     * 单价
     */
    private BigDecimal itemPrice;

    /**
     * 数量
     */
    private Integer quantity;

    /**
     * 单位
     */
    private String unit;

    /**
     * 医保编码
     */
    private String medicalInsuranceCode;

    /**
     * 医保名称
     */
    private String medicalInsuranceName;

    /**
     * 医保类别编码
     */
    private String medicalInsuranceTypeCode;

    /**
     * 医保类别名称
     */
    private String medicalInsuranceTypeName;
}
