/*
 * Maps out_prescription, one prescription per row, tied to a visit by outpatientNo and to sibling
 * prescriptions by a shared mainId. It stores status codes for the prescription, audit,
 * examination and medication check, the pharmacy and warehouse, prescriber and reviewer details,
 * and dosing and decoction settings. It also keeps BigDecimal totals and print and push tracking.
 * The drug lines go in the transient outPrescriptionDrugList, which is not loaded with the row.
 */
package com.eltavel.outpatient.api.model.prescription;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 门诊处方
 */
@Data
@TableName("out_prescription")
public class OutPrescription {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 处方编号
     */
    private String prescriptionNo;

    /**
     * 主处方ID（一次开方拆分出的处方共用）
     */
    private String mainId;

    private String outpatientNo;

    private String medicalRecordNo;

    private Integer patientId;

    private String patientName;

    private String patientIdentificationNumber;

    private String patientMobileNumber;

    /**
     * 处方类型
     */
    private Integer prescriptionType;

    /**
     * 处方分类
     */
    private Integer prescriptionClassifyType;

    private Integer prescriptionStatus;

    private Integer prescriptionAuditStatus;

    private Integer examineStatus;

    private Integer insurancePrescriptionType;

    private Integer isInsurancePrescription;

    /**
     * 药房：1 院内，2 院外
     */
    private Integer pharmacy;

    private String warehouse;

    /**
     * 库存扣减单号
     */
    private String lnventoryNumber;

    private String diagCode;

    private String diagName;

    private Integer prescribingDoctorId;

    private String prescribingDoctorName;

    private Integer prescribingDepartmentId;

    private String prescribingDepartmentName;

    private String prescribingDoctorSignature;

    private Integer reviewerId;

    private String reviewerName;

    private String reviewerSignature;

    private Date reviewerTime;

    private Integer rationalMedicationStatus;

    private String rationalCode;

    /**
     * 是否代煎
     */
    private Integer isDecoction;

    /**
     * 剂数
     */
    private String dosage;

    /**
     * These dose fields are strings, unlike singleDoseAmount, so they are stored as given and
     * never checked as numbers.
     */
    private String dailyDosage;

    private String dailyFrequency;

    private String singleDoseUsage;

    private String singleDoseUsageId;

    private BigDecimal singleDoseAmount;

    private String usageId;

    private String usageName;

    private String medicationTime;

    private String medicationTimeId;

    private String medicationTaboo;

    private String medicationTabooCode;

    private String additionalNotes;

    private Integer totalDrugCategories;

    private BigDecimal totalDrugQuantity;

    private BigDecimal totalDrugsAmount;

    /**
     * 代煎费
     */
    private BigDecimal totalDecoctionAmount;

    /**
     * A stored total that nothing here computes, so changing drug or decoction amounts leaves it
     * unchanged.
     */
    private BigDecimal totalPrescriptionAmount;

    private Integer printCount;

    /**
     * The push flag and result are free strings, and nothing here limits their values.
     */
    private String pushFlag;

    private String pushResult;

    private Integer nanhuaType;

    private String source;

    private Date issueTime;

    private String remark;

    private Integer createId;

    private Date createTime;

    private Integer updateId;

    /**
     * Not a column: null after a plain load until code attaches the drug lines.
     */
    @TableField(exist = false)
    private List<OutPrescriptionDrug> outPrescriptionDrugList;
}
