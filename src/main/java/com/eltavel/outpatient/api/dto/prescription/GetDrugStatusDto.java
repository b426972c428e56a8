/*
 * Asks for the drug enabled status across a list of prescription numbers in one tenant.
 */
package com.eltavel.outpatient.api.dto.prescription;

import java.util.List;

import lombok.Data;

/**
 * 查询处方药品启用状态入参
 */
@Data
public class GetDrugStatusDto {

    private Integer tenantId;

    /**
     * 处方单号
     */
    private List<String> prescNos;
}
