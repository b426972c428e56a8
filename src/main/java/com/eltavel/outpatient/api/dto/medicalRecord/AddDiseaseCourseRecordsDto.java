/*
 * Adds a disease course entry for a patient, recording who wrote it, how contact happened, the
 * content and a source hospital.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 开始问诊或添加病程记录
 */
@Data
public class AddDiseaseCourseRecordsDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    private Integer patientId;

    /**
     * 记录方式：1、电话，2、短信，3、微信，4、其他
     */
    private String recordType;

    /**
     * 病程内容
     */
    private String presentMedicalHistory;

    /**
     * 处方来源医院
     */
    private String sourceHospital;
}
