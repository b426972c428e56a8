/*
 * Query filter of tenant, department and day; the day is a String, not a date type.
 */
package com.eltavel.outpatient.api.dto.schedule;

import lombok.Data;

/**
 * 科室某日排班医生的复诊类别查询条件
 */
@Data
public class QueryRecordDto {

    private Integer tenantId;

    private Integer deptId;

    /**
     * 日期 yyyy-MM-dd
     */
    private String searchDate;
}
