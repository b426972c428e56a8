/*
 * Query for one patient's past diagnoses; only patientId is validated, and @NotNull does not
 * reject zero or negative IDs.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 按患者查询历史诊断
 */
@Data
public class QueryPatientHealthRecordDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    @NotNull(message = "患者ID不能为空")
    private Integer patientId;
}
