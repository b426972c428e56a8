/*
 * Filters a patient's historical prescriptions by payment status and a text time range, without
 * paging.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 智慧医院历史处方查询
 */
@Data
public class WisQueryHistoricalPrescriptionListDto {

    private Integer tenantId;

    private Integer patientId;

    private Integer paymentStatus;

    private String startTime;

    private String endTime;
}
