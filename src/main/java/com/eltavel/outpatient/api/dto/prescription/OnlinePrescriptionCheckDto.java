/*
 * Holds one prescription's audit result and reviewer details; NetPrescriptionDto has these same
 * five fields plus two more.
 */
package com.eltavel.outpatient.api.dto.prescription;

import lombok.Data;

/**
 * 线上处方审核（属性拷入处方）
 */
@Data
public class OnlinePrescriptionCheckDto {

    private String prescriptionNo;

    /**
     * 审核状态：1 通过，2 不通过
     */
    private Integer prescriptionAuditStatus;

    private Integer reviewerId;

    private String reviewerName;

    private String reviewerSignature;
}
