/*
 * Summarises one prescription a doctor issued: identifiers, patient, a single diagnosis string,
 * numeric type, total amount and issue time.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 医生开具的处方
 */
@Data
public class MyPrescriptionVo {

    private String prescriptionNo;

    private String outpatientNo;

    private String patientName;

    private String patientCardNo;

    /**
     * 诊断（多个以“；”分隔）
     */
    private String diagnosis;

    private Integer prescriptionType;

    private BigDecimal totalPrescriptionAmount;

    private Date issueTime;
}
