/*
 * Carries the health profile fields that an outpatient record can update: height, weight,
 * free-text histories and several history blocks held as JSON strings. Height is text while weight
 * is a Double, so the two need different handling.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 由门诊病历更新患者健康档案
 */
@Data
public class OutPatientHealthRecordDto {
    private Integer tenantId;

    private Integer patientId;

    /**
     * 身高
     */
    private String height;

    /**
     * 体重
     */
    private Double weight;

    /**
     * 既往史
     */
    private String medicalHistory;

    /**
     * 过敏史
     */
    private String allergyHistoryText;

    /**
     * 疾病史（JSON）
     */
    private String diseaseHistory;

    /**
     * 手术史（JSON）
     */
    private String surgicalHistory;

    /**
     * 过敏史明细（JSON）
     */
    private String allergyHistory;

    /**
     * 家族史（JSON）
     */
    private String familyHistory;

    /**
     * 吸烟史（JSON）
     */
    private String smokingHistory;

    /**
     * 饮酒史（JSON）
     */
    private String drinkingHistroy;

    /**
     * 操作人ID
     */
    private Integer operator;

    /**
     * Name paired with the operator ID held in the field named operator.
     */
    private String operatorName;
}
