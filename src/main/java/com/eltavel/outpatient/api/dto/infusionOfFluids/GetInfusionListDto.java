/*
 * Selects a tenant's infusion orders for one outpatient number.
 */
package com.eltavel.outpatient.api.dto.infusionOfFluids;

import lombok.Data;

/**
 * 按门诊号查询输液单
 */
@Data
public class GetInfusionListDto {
    private Integer tenantId;

    /**
     * 门诊号
     */
    private String outpatientNo;
}
