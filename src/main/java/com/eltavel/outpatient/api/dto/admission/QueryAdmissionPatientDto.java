/*
 * Filters today's visiting patients by tenant, department, doctor, registration status and one
 * free-text keyword.
 */
package com.eltavel.outpatient.api.dto.admission;

import lombok.Data;

/**
 * 今日就诊患者查询条件
 */
@Data
public class QueryAdmissionPatientDto {

    private Integer tenantId;

    private Integer deptId;

    private Integer doctorId;

    /**
     * 挂号状态
     */
    private Integer status;

    /**
     * 患者姓名/门诊号/手机号（模糊）
     */
    private String keyword;
}
