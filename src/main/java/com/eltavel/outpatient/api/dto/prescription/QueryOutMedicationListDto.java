/*
 * Filters the dispensing list by keyword, delivery status and a text date range, with paging that
 * has no default.
 */
package com.eltavel.outpatient.api.dto.prescription;

import lombok.Data;

/**
 * 门诊发药列表查询
 */
@Data
public class QueryOutMedicationListDto {

    private Integer tenantId;

    private Integer current;

    private Integer size;

    /**
     * 患者姓名/门诊号/处方编号
     */
    private String keyword;

    private Integer deliveryStatus;

    private String starTime;

    private String endTime;
}
