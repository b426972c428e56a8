/*
 * Keeps at most one health record per patient, optionally scoped by tenant.
 * updatePatientHealthRecords copies the DTO into an entity, looks up an existing row and then
 * inserts or updates it.
 */
package com.eltavel.outpatient.web.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.medicalRecord.OutPatientHealthRecordDto;
import com.eltavel.outpatient.api.model.medicalRecord.OutPatientHealthRecordEntity;
import com.eltavel.outpatient.data.repository.OutPatientHealthRecordMapper;
import com.eltavel.outpatient.web.service.OutPatientHealthRecordService;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OutPatientHealthRecordServiceImpl implements OutPatientHealthRecordService {

    @Autowired
    private OutPatientHealthRecordMapper outPatientHealthRecordMapper;

    @Override
    public void updatePatientHealthRecords(OutPatientHealthRecordDto dto) {
        // Without a patient id there is nothing to match on, so the call returns quietly and
        // writes nothing.
        if (dto.getPatientId() == null) {
            return;
        }
        OutPatientHealthRecordEntity healthRecord = new OutPatientHealthRecordEntity();
        BeanUtils.copyProperties(dto, healthRecord);
        // With a null tenant the lookup matches on patient id alone; selectOne expects at most one
        // matching row.
        OutPatientHealthRecordEntity existing = outPatientHealthRecordMapper.selectOne(Wrappers.<OutPatientHealthRecordEntity>lambdaQuery()
                .eq(dto.getTenantId() != null, OutPatientHealthRecordEntity::getTenantId, dto.getTenantId())
                .eq(OutPatientHealthRecordEntity::getPatientId, dto.getPatientId()));
        if (existing == null) {
            outPatientHealthRecordMapper.insert(healthRecord);
        } else {
            //只更新病历中有值的项
            healthRecord.setId(existing.getId());
            // Reusing the found row's id makes updateById overwrite that record instead of adding
            // a second one for the patient.
            outPatientHealthRecordMapper.updateById(healthRecord);
        }
    }
}
