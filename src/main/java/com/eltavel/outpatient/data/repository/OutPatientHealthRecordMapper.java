/*
 * Provides BaseMapper CRUD for OutPatientHealthRecordEntity, with no queries of its own.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.medicalRecord.OutPatientHealthRecordEntity;

public interface OutPatientHealthRecordMapper extends BaseMapper<OutPatientHealthRecordEntity> {
}
