/*
 * Updates one visit's basic details, found by its required outpatientNo: insurance categories, who
 * gave the history, height, weight and the measurement periods for blood sugar and blood pressure.
 * The period codes are Strings while narrator is an Integer, so compare each with a value of its
 * own type.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 更新门诊基础信息
 */
@Data
public class UpdateOutpatientInfomationDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 门诊号
     */
    @NotBlank(message = "门诊号不能为空")
    private String outpatientNo;

    /**
     * 医疗类别（结算方式）
     */
    private String medicalType;

    /**
     * 医保门诊类别
     */
    private String medicalOutpatientType;

    /**
     * 陈述者：1、本人，2、其它
     */
    private Integer narrator;

    /**
     * 身高
     */
    private String height;

    /**
     * 体重
     */
    private Double weight;

    /**
     * 血糖测量时段：1、空腹，2、早餐后，3、午餐前，4、午餐后，5、晚餐前，6、晚餐后，7、睡前
     */
    private String bloodType;

    /**
     * 血压测量时段：1、起床1小时，2、午餐后，3、晚餐后，4、入睡前，5、其它
     */
    private String bloodPressureType;
}
