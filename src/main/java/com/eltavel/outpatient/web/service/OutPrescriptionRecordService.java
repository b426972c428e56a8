package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionRecordDto;

/**
 * 处方操作流水
 */
public interface OutPrescriptionRecordService {

    /**
     * 新增处方操作流水
     */
    void insertOutPrescriptionRecord(OutPrescriptionRecordDto dto);
}
