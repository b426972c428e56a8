/*
 * Collects the basic data shown for one outpatient visit: record and patient identifiers,
 * department and doctor, body measurements, queue number, outpatient and insurance categories,
 * registration status and times. It is a plain Lombok @Data bean with no logic, so every value
 * stays null until a caller sets it. Height is held as text while weight is a Double, so the two
 * cannot be combined arithmetically without parsing height first.
 */
package com.eltavel.outpatient.api.vo.medicalRecord;

import java.util.Date;

import lombok.Data;

/**
 * 门诊基础信息
 */
@Data
public class QueryOutpatientInfomationVo {
    /**
     * 病历ID
     */
    private Integer outMedicalRecordId;

    private Integer patientId;

    private String patientName;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 病历号
     */
    private String medicalRecordNo;

    /**
     * 就诊卡号
     */
    private String patientCardNo;

    /**
     * 就诊科室
     */
    private String deptName;

    /**
     * 就诊医生
     */
    private String doctorName;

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
     * 血糖测量时段
     */
    private String bloodType;

    /**
     * 血压测量时段
     */
    private String bloodPressureType;

    /**
     * 候诊号
     */
    private Integer waitNo;

    /**
     * 门诊类型
     */
    private String outpatientType;

    /**
     * 医疗类别（结算方式）
     */
    private String medicalType;

    /**
     * 医保门诊类别
     */
    private String medicalOutpatientType;

    private String phone;

    /**
     * 性别编码
     */
    private String gender;

    /**
     * Age is a whole number, and the gender beside it is a code rather than display text.
     */
    private Integer age;

    /**
     * 挂号状态
     */
    private Integer admissionStatus;

    /**
     * 挂号时间
     */
    private Date regTime;

    /**
     * 就诊时间
     */
    private Date visitTime;

    /**
     * 参保地医保区划
     */
    private String insuplcAdmdvs;

    /**
     * 慢特病
     */
    private String chronicDisease;
}
