/*
 * Updates one prescription's audit result, reviewer, both signatures and a remark, with
 * prescriptionNo as its only identifier.
 */
package com.eltavel.outpatient.api.dto.netHospital;

import lombok.Data;

/**
 * 互联网医院修改处方
 */
@Data
public class NetPrescriptionDto {

    private String prescriptionNo;

    private Integer prescriptionAuditStatus;

    private Integer reviewerId;

    private String reviewerName;

    private String reviewerSignature;

    private String prescribingDoctorSignature;

    private String remark;
}
