/*
 * Checks whether a patient in a tenant has already obtained one drug.
 */
package com.eltavel.outpatient.api.dto.prescription;

import lombok.Data;

/**
 * 校验患者重复购药
 */
@Data
public class CheckObtainDrugDto {

    private Integer tenantId;

    private Integer patientId;

    /**
     * 药品内部编码
     */
    private String drugId;
}
