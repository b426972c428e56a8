/*
 * Maps one charge line of a treatment item to out_treatment_details. outTreatmentId points at the
 * owning treatment row, and each line holds its own code, quantity, unit price, total and
 * insurance classification.
 */
package com.eltavel.outpatient.api.model.treatment;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 门诊治疗项目费用明细（一个项目的一条收费项）
 */
@Data
@TableName("out_treatment_details")
public class OutTreatmentDetails {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 治疗项目ID
     */
    private Integer outTreatmentId;

    /**
     * 收费项目编码
     */
    private String treatmentCode;

    private String treatmentName;

    private String unit;

    /**
     * Quantity is a whole number here, while the amounts are BigDecimal so money stays exact.
     */
    private Integer quantity;

    private BigDecimal unitPriceAmount;

    private BigDecimal totalAmount;

    /**
     * 医保等级
     */
    private String level;

    private String medicalInsuranceCode;

    private String medicalInsuranceName;

    private String medicalInsuranceType;

    private String medicalInsuranceTypeName;

    private String insuranceCode;

    private String insuranceName;

    private Integer createId;

    /**
     * Not a column (exist = false), so it stays null unless code sets it.
     */
    @TableField(exist = false)
    private String unitName;
}
