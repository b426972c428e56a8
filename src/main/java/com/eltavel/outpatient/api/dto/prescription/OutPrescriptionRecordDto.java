/*
 * Describes one logged operation on a prescription: a numeric operation code, description, result
 * and remark, with the inspector and the operator each given by ID and name.
 */
package com.eltavel.outpatient.api.dto.prescription;

import lombok.Data;

/**
 * 处方操作流水
 */
@Data
public class OutPrescriptionRecordDto {

    private Integer tenantId;

    private String prescriptionNo;

    /**
     * 操作编码（OutPrescriptionRecordEnum）
     */
    private Integer operationCode;

    private String operationDescription;

    private String operationResult;

    private String operationRemark;

    private Integer inspectId;

    private String inspect;

    private Integer operatorId;

    private String operator;
}
