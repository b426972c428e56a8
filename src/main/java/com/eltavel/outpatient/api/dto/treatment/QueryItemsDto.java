/*
 * Lookup filter for outpatient treatment items that can be narrowed by outpatient number, item
 * order number or item ID, plus the requesting operator.
 */
package com.eltavel.outpatient.api.dto.treatment;

import lombok.Data;

/**
 * 查询门诊治疗项目
 */
@Data
public class QueryItemsDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 治疗项目单号
     */
    private String treatmentItemsNo;

    /**
     * 治疗项目ID
     */
    private Integer outTreatmentId;
}
