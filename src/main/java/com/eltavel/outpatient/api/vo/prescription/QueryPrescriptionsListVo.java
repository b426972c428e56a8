/*
 * Holds one row of a prescription list: identifiers including mainId, patient, numeric type and
 * audit status, prescriber, diagnosis name, total amount and issue time.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 处方单列表（互联网医院）
 */
@Data
public class QueryPrescriptionsListVo {

    private String prescriptionNo;

    private String mainId;

    private String outpatientNo;

    private Integer patientId;

    private String patientName;

    private Integer prescriptionType;

    private Integer prescriptionAuditStatus;

    private String prescribingDoctorName;

    private String diagName;

    private BigDecimal totalPrescriptionAmount;

    private Date issueTime;
}
