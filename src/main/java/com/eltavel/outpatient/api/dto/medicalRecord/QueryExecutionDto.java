/*
 * Filters paid treatment items by outpatient number and order date range, with paging.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 查询治疗项目执行列表（已支付的项目）
 */
@Data
public class QueryExecutionDto {

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 开单日期 yyyy-MM-dd
     */
    private String startTime;

    private String endTime;

    /**
     * No default page, unlike the admission queries; null if omitted.
     */
    private Integer current;

    private Integer size;
}
