/*
 * Criteria for a revenue total grouped by doctor or by department. @NotBlank checks only that each
 * of the three strings has non-whitespace text, not the yyyy-MM-dd shape.
 */
package com.eltavel.outpatient.api.dto.admission;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 医生/科室收入查询条件
 */
@Data
public class QueryRevenueDto {

    private Integer tenantId;

    /**
     * 统计方式：1、按医生，2、按科室
     */
    @NotBlank(message = "统计方式不能为空")
    private String queryType;

    /**
     * 开始日期 yyyy-MM-dd
     */
    @NotBlank(message = "开始日期不能为空")
    private String startDate;

    /**
     * 结束日期 yyyy-MM-dd
     */
    @NotBlank(message = "结束日期不能为空")
    private String endDate;
}
