/*
 * Request to check drug types for one visit. Validation needs a non-blank outpatient number and a
 * drug ID list that is neither null nor empty.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 检测处方药品类型
 */
@Data
public class CheckDrugTypeDto {
    private Integer tenantId;

    /**
     * 门诊号
     */
    @NotBlank(message = "门诊号不能为空")
    private String outpatientNo;

    /**
     * 药品编号集合
     */
    @NotEmpty(message = "药品编号不能为空")
    private List<String> drugIds;
}
