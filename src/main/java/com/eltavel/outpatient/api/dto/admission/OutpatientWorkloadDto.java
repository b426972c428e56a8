/*
 * Filters one doctor's outpatient workload within a tenant over a date range; the dates are held
 * as plain text.
 */
package com.eltavel.outpatient.api.dto.admission;

import lombok.Data;

/**
 * 门诊医生工作量查询条件
 */
@Data
public class OutpatientWorkloadDto {

    private Integer tenantId;

    /**
     * 医生ID（当前登录用户）
     */
    private Integer doctorId;

    /**
     * 开始日期 yyyy-MM-dd
     */
    private String startDate;

    /**
     * 结束日期 yyyy-MM-dd
     */
    private String endDate;
}
