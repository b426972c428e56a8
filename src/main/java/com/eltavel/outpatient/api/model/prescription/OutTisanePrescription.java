/*
 * Plain Lombok data holder with no table mapping that gathers one prescription's header, patient,
 * delivery address and print-tracking fields together with its drug lines.
 */
package com.eltavel.outpatient.api.model.prescription;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 代煎（中药）处方与面单
 */
@Data
public class OutTisanePrescription {

    private String prescriptionNo;

    private String outpatientNo;

    private String patientId;

    private String patientName;

    private String diagnosis;

    private Integer prescriptionType;

    /**
     * 剂数
     */
    private String dosage;

    private String usageName;

    private String prescribingDoctorName;

    private BigDecimal totalPrescriptionAmount;

    private Integer prescriptionAuditStatus;

    private String pushFlag;

    private Date issueTime;

    /**
     * 寄送地址
     */
    private String dtbaddress;

    /**
     * 寄送电话
     */
    private String dtbphone;

    /**
     * 路线
     */
    private String route;

    private String contactsAddress;

    private String contactsAddressDetail;

    /**
     * 面单最后打印时间
     */
    private String printTime;

    private Integer printCount;

    /**
     * Drug lines reuse the persisted OutPrescriptionDrug type, so every column of that table
     * travels with each line.
     */
    private List<OutPrescriptionDrug> drugList;
}
