/*
 * Maps out_medical_record_diagnosis, one diagnosis per row tied to an outpatient number and
 * patient. Integer codes give the diagnosis kind, the method and whether it is suspected, and
 * plain, insurance and special-disease names and codes are kept side by side.
 */
package com.eltavel.outpatient.api.model.medicalRecord;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 门诊病历诊断
 */
@Data
@TableName("out_medical_record_diagnosis")
public class OutMedicalRecordDiagnosis {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private Integer patientId;

    private String outpatientNo;

    /**
     * 诊断类型：1、诊断，2、医保诊断，3、门特病诊断
     */
    private Integer medicalDiagnosisType;

    /**
     * 诊断方式：1、中医，2、西医
     */
    private Integer diagnosticType;

    /**
     * 是否疑似诊断：0、否，1、是
     */
    private Integer isSusiected;

    private String diagnosis;

    private String icdCode;

    /**
     * 医保诊断名称
     */
    private String hsDiagnosis;

    /**
     * 医保诊断编码
     */
    private String hsIcdCode;

    /**
     * 门特病诊断名称
     */
    private String cdDiagnosis;

    private Date createTime;

    /**
     * Labels for the three integer codes; they are not columns and stay null unless code sets
     * them.
     */
    @TableField(exist = false)
    private String medicalDiagnosisTypeName;

    @TableField(exist = false)
    private String diagnosticTypeName;

    @TableField(exist = false)
    private String isSusiectedName;
}
