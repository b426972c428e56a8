/*
 * Maps out_medical_record, which keeps both outpatient medical records and follow-up course
 * records in one table, told apart by type. Clinical text fields hold narrative content, several
 * history fields hold JSON strings, and transient label fields carry display names that are never
 * stored. Two static helpers return column-name arrays in the table's snake-case spelling, suited
 * to a MyBatis-Plus select. An entity loaded with one of them has null in every field whose column
 * is not listed.
 */
package com.eltavel.outpatient.api.model.medicalRecord;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 门诊病历（type 1）与病程记录（type 2）
 */
@Data
@TableName("out_medical_record")
public class OutMedicalRecord {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private Integer patientId;

    private String patientName;

    /**
     * 就诊卡号
     */
    private String patientCardNo;

    /**
     * 病历号
     */
    private String medicalRecordNo;

    /**
     * 门诊号
     */
    private String outpatientNo;

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * 类型：1、病历，2、病程
     */
    private Integer type;

    /**
     * 病程记录方式：1、电话，2、短信，3、微信，4、其他
     */
    private String recordType;

    /**
     * 状态：0、删除，1、正常，3、已作废
     */
    private String status;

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

    /**
     * 主诉
     */
    private String chiefComplaint;

    /**
     * 现病史（病程记录时为病程内容）
     */
    private String presentMedicalHistory;

    /**
     * 体格检查
     */
    private String physicalExam;

    /**
     * 辅助检查
     */
    private String auxiliaryInspection;

    /**
     * 处理意见
     */
    private String handleOpinion;

    /**
     * 既往史
     */
    private String medicalHistory;

    /**
     * 过敏史
     */
    private String allergyHistoryText;

    /**
     * 疾病史（JSON）
     */
    private String diseaseHistory;

    /**
     * 手术史（JSON）
     */
    private String surgicalHistory;

    /**
     * 过敏史明细（JSON）
     */
    private String allergyHistory;

    /**
     * 家族史（JSON）
     */
    private String familyHistory;

    /**
     * 吸烟史（JSON）
     */
    private String smokingHistory;

    /**
     * 饮酒史（JSON）
     */
    private String drinkingHistroy;

    /**
     * 处方来源医院
     */
    private String sourceHospital;

    /**
     * 处方来源医生
     */
    private String sourceDoctor;

    private String remark;

    private Integer createId;

    private String createName;

    private Date createTime;

    private Integer updateId;

    private String updateName;

    private Date updateTime;

    /**
     * Display labels: none of them are columns, so they are null after a load until code sets
     * them.
     */
    @TableField(exist = false)
    private String recordTypeName;

    @TableField(exist = false)
    private String statusName;

    @TableField(exist = false)
    private String bloodTypeName;

    @TableField(exist = false)
    private String bloodPressureTypeName;

    @TableField(exist = false)
    private String narratorStr;

    @TableField(exist = false)
    private String typeName;

    /**
     * 门诊基础信息查询的列
     */
    public static String[] getOutpatientInformation() {
        // Returns a new array on each call, so a caller may change it safely. It lists 19 columns
        // for summary views: ids, patient, department, doctor, type, status, narrator, height and
        // weight, and blood-measure timing. It leaves out record_type and every clinical text and
        // history column, so those fields stay null when this list is used.
        return new String[]{"id", "tenant_id", "patient_id", "patient_name", "patient_card_no", "medical_record_no",
                "outpatient_no", "dept_id", "dept_name", "doctor_id", "doctor_name", "type", "status", "narrator",
                "height", "weight", "blood_type", "blood_pressure_type", "create_time"};
    }

    /**
     * 门诊病历查询的列
     */
    public static String[] getOutpatientMedicalRecords() {
        // Lists 23 columns: the ids, narrator, height and weight, the clinical text and JSON
        // history columns, the source fields and create_time. Patient name, department, doctor,
        // type and status are not listed. Each spelling must match the table, drinking_histroy
        // included, or the query fails on an unknown column.
        return new String[]{"id", "tenant_id", "patient_id", "outpatient_no", "narrator", "height", "weight",
                "chief_complaint", "present_medical_history", "physical_exam", "auxiliary_inspection", "handle_opinion",
                "medical_history", "allergy_history_text", "disease_history", "surgical_history", "allergy_history",
                "family_history", "smoking_history", "drinking_histroy", "source_hospital", "source_doctor", "create_time"};
    }
}
