/*
 * Appends one operation record for a prescription: the DTO fields are copied onto a new entity,
 * which is stamped with the current time and inserted.
 */
package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionRecordDto;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionRecord;
import com.eltavel.outpatient.data.repository.OutPrescriptionRecordMapper;
import com.eltavel.outpatient.web.service.OutPrescriptionRecordService;

import java.util.Date;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OutPrescriptionRecordServiceImpl implements OutPrescriptionRecordService {

    @Autowired
    private OutPrescriptionRecordMapper outPrescriptionRecordMapper;

    @Override
    public void insertOutPrescriptionRecord(OutPrescriptionRecordDto dto) {
        OutPrescriptionRecord record = new OutPrescriptionRecord();
        BeanUtils.copyProperties(dto, record);
        // The operation time is always set at the moment of insertion and replaces any value
        // copied from the DTO.
        record.setOperationTime(new Date());
        outPrescriptionRecordMapper.insert(record);
    }
}
