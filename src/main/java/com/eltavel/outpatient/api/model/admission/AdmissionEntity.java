/*
 * Maps out_admission rows for outpatient registrations through MyBatis-Plus. The columns hold ids
 * that tie the visit to a tenant, patient, department and doctor, coded fields for status, source
 * and insurance categories, and timestamps for registration, visit, cancellation and audit. Fields
 * marked exist = false are left out of every generated SQL statement, so after a plain load they
 * stay null until code sets them.
 */
package com.eltavel.outpatient.api.model.admission;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 门诊挂号（就诊）记录
 */
@Data
@TableName("out_admission")
public class AdmissionEntity {

    /**
     * The database generates this key on insert, so new entities leave it null.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 挂号订单号
     */
    private String orderNo;

    /**
     * 病历号
     */
    private String medicalRecordNo;

    private Integer patientId;

    private String patientName;

    /**
     * 性别编码：1、男，2、女
     */
    private String patientSex;

    private Integer patientAge;

    private String patientCardNo;

    private String phone;

    private String hospitalName;

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * 挂号状态
     */
    private Integer status;

    /**
     * 挂号来源
     */
    private String source;

    /**
     * 操作来源
     */
    private String operatorSource;

    /**
     * 医疗类别（结算方式）
     */
    private String medicalType;

    /**
     * 医保门诊类别
     */
    private String medicalOutpatientType;

    /**
     * 门诊类型
     */
    private String outpatientType;

    /**
     * 参保地医保区划
     */
    private String insuplcAdmdvs;

    private Integer reservationId;

    /**
     * 候诊号
     */
    private Integer waitNo;

    private Date regTime;

    private Date visitTime;

    private Date cancelTime;

    private String remark;

    private Integer createId;

    private String createName;

    private Date createTime;

    private Integer updateId;

    private String updateName;

    private Date updateTime;

    /**
     * Not a column: a readable label for status that is left out of inserts and selects.
     */
    @TableField(exist = false)
    private String statusName;

    @TableField(exist = false)
    private String sourceName;

    @TableField(exist = false)
    private String medicalTypeName;

    @TableField(exist = false)
    private String medicalOutpatientTypeName;

    @TableField(exist = false)
    private String outpatientTypeName;

    /**
     * These extra flags and counts are transient as well, so setting them never changes what is
     * saved.
     */
    @TableField(exist = false)
    private String medicalFeeType;

    @TableField(exist = false)
    private String isDual;

    @TableField(exist = false)
    private String isPrintReg;

    @TableField(exist = false)
    private Integer readyVisitCount;
}
