/*
 * Maps one drug line of an outpatient prescription to the out_prescription_drug table through
 * MyBatis-Plus, with Lombok generating accessors, equals, hashCode and toString. Each row is tied
 * to its prescription by prescriptionNo and to a visit by outpatientNo. It carries dosing,
 * quantity, price and insurance fields, plus two in-memory fields that callers fill when needed.
 */
package com.eltavel.outpatient.api.model.prescription;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 门诊处方药品
 */
@Data
@TableName("out_prescription_drug")
public class OutPrescriptionDrug {

    /**
     * The database generates the key on insert, and MyBatis-Plus writes it back into this field
     * after the insert returns.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private String prescriptionNo;

    private String outpatientNo;

    /**
     * 订单ID
     */
    private Integer outOrderId;

    /**
     * 药品编号（系统服务）
     */
    private String drugNo;

    private String drugName;

    private String internalCode;

    private String thirdCode;

    private String specification;

    private String packSpecification;

    private String manufacturer;

    /**
     * 剂型
     */
    private String dosageForm;

    /**
     * 药品性质
     */
    private String drugProperties;

    private String level;

    private String medicalInsuranceCode;

    private String medicalInsuranceName;

    private String insuranceDrugCode;

    /**
     * 医保审核标志：1 通过，2 未通过
     */
    private String medicalInsuranceAuditFlag;

    private BigDecimal singleDose;

    private String doseUnit;

    private String doseUnitCode;

    private String defaultUsage;

    private String usageCode;

    private String drugUsage;

    private String specialUsageName;

    private String frequency;

    private String frequencyCode;

    private String frequencyRate;

    private Integer medicationDays;

    /**
     * Quantity and the two amounts are BigDecimal, so fractional values keep exact decimal digits
     * instead of binary rounding.
     */
    private BigDecimal quantity;

    private String quantityUnit;

    private String quantityUnitCode;

    private BigDecimal drugPriceAmount;

    private BigDecimal totalDrugAmount;

    private Integer isSkinTest;

    private Integer pharmacy;

    private String pharmacyId;

    private Integer status;

    private Integer createId;

    private Date createTime;

    private Integer updateId;

    private Date updateTime;

    /**
     * This field and batchNumberList are marked exist = false, so MyBatis-Plus neither selects nor
     * writes them. They stay null unless code sets them.
     */
    @TableField(exist = false)
    private Integer actualInventory;

    @TableField(exist = false)
    private List<Map<String, Object>> batchNumberList;
}
