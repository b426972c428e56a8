/*
 * Gathers one prescription with its patient, diagnosis name, type and audit status, and the
 * prescriber's name, avatar, title and department. It also holds payment state, amount and drug
 * entities. Lombok @Data provides the accessors. Nothing here derives paymentMethodDesc from
 * paymentMethod, so callers set both.
 */
package com.eltavel.outpatient.api.vo.prescription;

import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 处方信息（含患者、开方医生、支付信息）
 */
@Data
public class PrescriptionInfoVo {

    private String prescriptionNo;

    private String outpatientNo;

    private Integer patientId;

    private String patientName;

    private String diagName;

    private Integer prescriptionType;

    private Integer prescriptionAuditStatus;

    private Integer prescribingDoctorId;

    private String prescribingDoctorName;

    private String prescribingDoctorAvatar;

    private String prescribingDoctorTitle;

    private String prescribingDepartmentName;

    private Date issueTime;

    private Integer paymentStatus;

    /**
     * 支付方式（PaymentMethodEnum）
     */
    private Integer paymentMethod;

    private String paymentMethodDesc;

    private BigDecimal amount;

    private List<OutPrescriptionDrug> drugList;
}
