/*
 * Filters one doctor's prescriptions in a tenant by a text time range.
 */
package com.eltavel.outpatient.api.dto.netHospital;

import lombok.Data;

/**
 * 按医生查询处方单
 */
@Data
public class PrescriptionsDTO {

    private Integer tenantId;

    private Integer doctorId;

    private String startTime;

    private String endTime;
}
