/*
 * Holds one row of a paged infusion-sheet listing, keyed by outpatient and prescription numbers,
 * with patient and visit details and the creation time; Lombok supplies the accessors.
 */
package com.eltavel.outpatient.api.vo.inFusionOfFluids;

import java.util.Date;

import lombok.Data;

/**
 * 输液单分页记录（按门诊号、处方号）
 */
@Data
public class GetInfusionPageVo {
    private String outpatientNo;

    private String prescriptionNo;

    private Integer patientId;

    private String patientName;

    private String genderName;

    private Integer patientAge;

    private String visitDeptName;

    private String visitDoctorName;

    private Date createTime;
}
