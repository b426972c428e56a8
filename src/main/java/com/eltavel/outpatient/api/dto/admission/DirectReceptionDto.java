/*
 * Input for turning an appointment into a consultation; Lombok generates accessors, and Bean
 * Validation rejects a null or whitespace-only outpatient number.
 */
package com.eltavel.outpatient.api.dto.admission;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 直接接诊（预约转接诊）入参
 */
@Data
public class DirectReceptionDto {

    /**
     * 门诊号
     */
    @NotBlank(message = "门诊号不能为空")
    private String outpatientNo;

    /**
     * 操作来源：1、线上，2、线下
     */
    private String source;

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;
}
