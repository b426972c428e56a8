/*
 * Changes the source hospital on one visit's record; outpatientNo and sourceHospital must both be
 * non-blank when validation is triggered, for example by @Valid.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 修改门诊病历中的处方来源医院
 */
@Data
public class UpdateSourceHospitalDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 门诊号
     */
    @NotBlank(message = "门诊号不能为空")
    private String outpatientNo;

    /**
     * 处方来源医院
     */
    @NotBlank(message = "处方来源医院不能为空")
    private String sourceHospital;
}
