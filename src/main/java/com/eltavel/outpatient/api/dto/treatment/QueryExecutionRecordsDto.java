/*
 * Query for one treatment item's execution records, with paging fields current and size.
 */
package com.eltavel.outpatient.api.dto.treatment;

import lombok.Data;

/**
 * 查询治疗项目执行记录
 */
@Data
public class QueryExecutionRecordsDto {

    private Integer tenantId;

    private Integer outTreatmentId;

    private Integer current;

    private Integer size;
}
