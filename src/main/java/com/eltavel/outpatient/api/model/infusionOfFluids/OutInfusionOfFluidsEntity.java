/*
 * Maps out_infusion_of_fluids, where each row is one drug in one run of an infusion, found by
 * outpatient number, prescription number and group number. Each row stores its own copy of the
 * dose, usage, speed and frequency data and the patient and doctor details. It also tracks the
 * dispenser, the checker and a status string as the infusion moves through its steps.
 */
package com.eltavel.outpatient.api.model.infusionOfFluids;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 门诊输液单（一种药品的一次执行）
 */
@Data
@TableName("out_infusion_of_fluids")
public class OutInfusionOfFluidsEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private String outpatientNo;

    /**
     * prescriptionNo and groupNo together name the group that OutInfusionOfFluidsRecordEntity logs
     * operations against.
     */
    private String prescriptionNo;

    /**
     * 组号
     */
    private Integer groupNo;

    /**
     * 执行次数（第几次）
     */
    private Integer execCount;

    /**
     * 总执行次数
     */
    private Integer totalExecCount;

    private String drugId;

    private String drugName;

    private String drugSpec;

    /**
     * 单次剂量
     */
    private BigDecimal singleDose;

    /**
     * Unit, usage and frequency codes are stored with their names, so each row keeps both.
     */
    private String doseUnitCode;

    private String doseUnitName;

    /**
     * 用法
     */
    private String usageCode;

    private String usageName;

    /**
     * 输液速度
     */
    private String drippingVelocity;

    private String frequencyCode;

    private String frequencyName;

    /**
     * 用药频率转换系数
     */
    private BigDecimal frequencyConvert;

    private Integer medicationDays;

    private Integer patientId;

    private String patientName;

    private Integer patientAge;

    private String genderCode;

    private String genderName;

    private Integer visitDeptId;

    private String visitDeptName;

    private Integer visitDoctorId;

    private String visitDoctorName;

    /**
     * 状态：1、待输液，2、输液中，3、已结束
     */
    private String status;

    /**
     * 配药人
     */
    private Integer dispenMedicineId;

    private String dispenMedicineName;

    /**
     * 核对人
     */
    private Integer checkerId;

    private String checkerName;

    private Integer createId;

    private String createName;

    private Date createTime;
}
