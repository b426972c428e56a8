/*
 * Looks up fee details in a tenant with outpatient number, patient, order number and payment
 * status as filters.
 */
package com.eltavel.outpatient.api.dto.order;

import lombok.Data;

/**
 * 费用查询
 */
@Data
public class QueryFeeDetailsDto {

    private Integer tenantId;

    private String outpatientNo;

    private Integer patientId;

    private String orderNo;

    private Integer paymentStatus;
}
