/*
 * Query for one patient's treatment records. patientId must be non-null, while the status list of
 * registration states has no validation and may be null or empty.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 按患者查询诊疗记录
 */
@Data
public class QueryPatientMedicalDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    @NotNull(message = "患者ID不能为空")
    private Integer patientId;

    /**
     * 挂号状态
     */
    private List<Integer> status;
}
