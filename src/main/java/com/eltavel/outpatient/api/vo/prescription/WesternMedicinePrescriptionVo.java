/*
 * Holds one prescription row awaiting dispensing: identifiers, patient, numeric type, prescriber
 * and department, total amount, numeric payment and delivery statuses, and issue time.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 待发药处方
 */
@Data
public class WesternMedicinePrescriptionVo {

    private String prescriptionNo;

    private String outpatientNo;

    private String patientName;

    private Integer prescriptionType;

    private String prescribingDoctorName;

    private String prescribingDepartmentName;

    private BigDecimal totalPrescriptionAmount;

    private Integer paymentStatus;

    private Integer deliveryStatus;

    private Date issueTime;
}
