/*
 * Query filters for the schedule by date and department; the page defaults to 1 with 10 rows.
 */
package com.eltavel.outpatient.api.dto;

import lombok.Data;

/**
 * 排班查询条件
 */
@Data
public class QueryScheduleRecordDto {

    private Integer current = 1;

    private Integer size = 10;

    /**
     * 排班日期 yyyy-MM-dd
     */
    private String scheduleDate;

    private Integer deptId;
}
