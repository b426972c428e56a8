/*
 * Adds a tenant, operator and required outpatient number to the record content inherited from
 * MedicalRecordContentDto. Because callSuper is true, equals and hashCode also include the
 * inherited fields.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 更新门诊病历及诊断
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UpdateOutpatientMedicalRecords extends MedicalRecordContentDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 门诊号
     */
    @NotBlank(message = "门诊号不能为空")
    private String outpatientNo;
}
