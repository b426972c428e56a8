/*
 * Registration view holding visit, patient, department, doctor, status, insurance and timing
 * fields, plus a nested PatientEntity. Renaming a field here breaks name-based copying into it,
 * because Spring's copyProperties skips unmatched names without error.
 */
package com.eltavel.outpatient.api.vo.admission;

import com.eltavel.outpatient.api.model.patient.PatientEntity;

import java.util.Date;

import lombok.Data;

/**
 * 挂号登记详情（由挂号记录按同名属性复制，附患者档案）
 */
@Data
public class AdmissionDetailVo {

    private Integer id;

    private Integer tenantId;

    private String outpatientNo;

    private String orderNo;

    private String medicalRecordNo;

    private Integer patientId;

    private String patientName;

    private String patientSex;

    private Integer patientAge;

    private String patientCardNo;

    private String phone;

    private String hospitalName;

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    private Integer status;

    private String source;

    private String medicalType;

    private String medicalOutpatientType;

    private String outpatientType;

    private String insuplcAdmdvs;

    private Integer reservationId;

    private Integer waitNo;

    /**
     * regTime, visitTime and cancelTime are Date values, so formatting is left to whatever
     * serializes this view.
     */
    private Date regTime;

    private Date visitTime;

    private Date cancelTime;

    private String remark;

    private Date createTime;

    /**
     * 患者档案
     */
    private PatientEntity patientEntity;
}
