/*
 * Requests an outpatient record built from uploaded image addresses; @NotBlank on outpatientNo
 * rejects null, empty or whitespace-only values when validation runs.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 由病历图片生成门诊病历
 */
@Data
public class GenerateMedicalRecordsDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 门诊号
     */
    @NotBlank(message = "门诊号不能为空")
    private String outpatientNo;

    /**
     * 附件地址集合
     */
    private List<String> attachmentAddressList;
}
