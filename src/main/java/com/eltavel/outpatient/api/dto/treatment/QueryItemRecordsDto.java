/*
 * Paged filter for one outpatient's treatment records, where queryType also selects the export
 * path described on that field.
 */
package com.eltavel.outpatient.api.dto.treatment;

import lombok.Data;

/**
 * 诊疗记录查询及导出
 */
@Data
public class QueryItemRecordsDto {

    private Integer tenantId;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * excel：导出，不做脱敏
     */
    private String queryType;

    private Integer current;

    private Integer size;
}
