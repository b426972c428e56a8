package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionRecord;

/**
 * 处方操作流水
 */
public interface OutPrescriptionRecordMapper extends BaseMapper<OutPrescriptionRecord> {
}
