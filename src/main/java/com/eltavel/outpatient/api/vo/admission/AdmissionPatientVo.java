/*
 * Flat view of a patient registered for a visit. It holds the registration id and status, patient
 * identity and contact, department, doctor, visit type, queue number, and the registration and
 * visit times.
 */
package com.eltavel.outpatient.api.vo.admission;

import java.util.Date;

import lombok.Data;

/**
 * 就诊患者（挂号记录与患者档案）
 */
@Data
public class AdmissionPatientVo {

    /**
     * 挂号ID
     */
    private Integer id;

    private String outpatientNo;

    private String medicalRecordNo;

    private Integer patientId;

    private String patientName;

    /**
     * 性别
     */
    private String sex;

    private Integer age;

    /**
     * birthday is a String, unlike the Date times below. DateUtils.dateToSimpleString produces the
     * matching yyyy-MM-dd form, e.g. 1990-02-15.
     */
    private String birthday;

    private String phone;

    private String patientCardNo;

    private String chronicDisease;

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * 挂号状态
     */
    private Integer status;

    private String source;

    private String medicalType;

    private String medicalOutpatientType;

    private String outpatientType;

    /**
     * 候诊号
     */
    private Integer waitNo;

    private Date regTime;

    private Date visitTime;
}
