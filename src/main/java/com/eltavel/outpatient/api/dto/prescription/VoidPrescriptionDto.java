/*
 * Tenant plus a cutoff timestamp, both plain Lombok fields; the timestamp stays a String.
 */
package com.eltavel.outpatient.api.dto.prescription;

import lombok.Data;

/**
 * 按日期作废超期未缴费处方
 */
@Data
public class VoidPrescriptionDto {

    private Integer tenantId;

    /**
     * 作废日期：此时间前开具且未缴费的处方作废（yyyy-MM-dd HH:mm:ss）
     */
    private String voidDate;
}
