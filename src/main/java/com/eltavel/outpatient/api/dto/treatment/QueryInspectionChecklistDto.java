/*
 * Filter by tenant, medical record number and an issue-date range whose bounds are both Strings.
 */
package com.eltavel.outpatient.api.dto.treatment;

import lombok.Data;

/**
 * 查询患者历史检验、检查项目
 */
@Data
public class QueryInspectionChecklistDto {

    private Integer tenantId;

    /**
     * 病历号
     */
    private String medicalRecordNo;

    /**
     * 开单日期 yyyy-MM-dd
     */
    private String startTime;

    private String endTime;
}
