/*
 * Extends MedicalRecordContentDto with the visit's record id, patient, narrator, body
 * measurements, combined diagnosis names and a CDSS suggestion. Because of
 * @EqualsAndHashCode(callSuper = true), equality also covers the inherited record content, not
 * just these fields.
 */
package com.eltavel.outpatient.api.vo.medicalRecord;

import com.eltavel.outpatient.api.dto.medicalRecord.MedicalRecordContentDto;
import com.eltavel.outpatient.api.vo.cdss.CDSSDiagnoseResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 门诊病历及诊断
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryOutpatientMedicalRecordsVo extends MedicalRecordContentDto {
    /**
     * 病历ID
     */
    private Integer outMedicalRecordId;

    private Integer patientId;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 陈述者：1、本人，2、其它
     */
    private Integer narrator;

    /**
     * 身高
     */
    private String height;

    /**
     * 体重
     */
    private Double weight;

    /**
     * 全部诊断名称，逗号分隔
     */
    private String allDiagnosisValue;

    /**
     * CDSS 疑似诊断
     */
    private CDSSDiagnoseResponse cdssDiagnoseResponse;
}
