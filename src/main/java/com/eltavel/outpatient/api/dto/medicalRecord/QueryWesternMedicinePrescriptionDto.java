/*
 * Filters prescriptions awaiting dispensing by one keyword, payment and delivery status, and a
 * time range held as text.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 待发药处方查询
 */
@Data
public class QueryWesternMedicinePrescriptionDto {

    private Integer tenantId;

    /**
     * 患者姓名/门诊号/处方编号
     */
    private String keyword;

    private Integer paymentStatus;

    private Integer deliveryStatus;

    private String startTime;

    private String endTime;
}
