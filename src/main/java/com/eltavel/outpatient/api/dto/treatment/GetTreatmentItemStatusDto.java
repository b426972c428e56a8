/*
 * Tenant plus a list of item numbers whose enabled status is looked up together.
 */
package com.eltavel.outpatient.api.dto.treatment;

import java.util.List;

import lombok.Data;

/**
 * 查询治疗项目启用状态入参
 */
@Data
public class GetTreatmentItemStatusDto {

    private Integer tenantId;

    /**
     * 治疗单号
     */
    private List<String> itemNos;
}
