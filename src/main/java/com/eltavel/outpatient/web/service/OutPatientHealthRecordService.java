package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.medicalRecord.OutPatientHealthRecordDto;

/**
 * 患者健康档案
 */
public interface OutPatientHealthRecordService {

    /**
     * 由门诊病历更新患者健康档案，没有则新建
     */
    void updatePatientHealthRecords(OutPatientHealthRecordDto dto);
}
