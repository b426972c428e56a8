/*
 * Filters a patient's past prescriptions by type, classification, prescribing department and
 * doctor, and delivery and payment status, with paging.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 历史处方查询
 */
@Data
public class QueryHistoricalPrescriptionListDto {

    private Integer tenantId;

    private Integer patientId;

    private Integer prescriptionType;

    private Integer prescriptionClassifyType;

    private Integer prescribingDepartmentId;

    private Integer prescribingDoctorId;

    private Integer deliveryStatus;

    private Integer paymentStatus;

    /**
     * No default; stays null if the caller omits it.
     */
    private Integer current;

    private Integer size;
}
