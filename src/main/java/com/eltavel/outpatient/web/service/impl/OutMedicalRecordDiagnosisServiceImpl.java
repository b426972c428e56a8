/*
 * Reads and replaces the diagnoses recorded for one outpatient visit, and fetches a patient's past
 * diagnoses through a custom mapper query. Every read and the replace build their filter with
 * diagnosisOf, so a replace removes exactly the rows a read with the same arguments would return.
 */
package com.eltavel.outpatient.web.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryHistoricalDiagnosisVo;
import com.eltavel.outpatient.data.repository.OutMedicalRecordDiagnosisMapper;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OutMedicalRecordDiagnosisServiceImpl implements OutMedicalRecordDiagnosisService {

    @Autowired
    private OutMedicalRecordDiagnosisMapper outMedicalRecordDiagnosisMapper;

    @Override
    public List<OutMedicalRecordDiagnosis> queryMedicalRecordDiagnosis(Integer tenantId, Integer patientId, String outpatientNo) {
        // Sorting by ascending id returns the diagnoses in insertion order, which is the order the
        // last replace inserted them.
        return outMedicalRecordDiagnosisMapper.selectList(diagnosisOf(tenantId, patientId, outpatientNo)
                .orderByAsc(OutMedicalRecordDiagnosis::getId));
    }

    @Override
    public List<OutMedicalRecordDiagnosis> queryMedicalRecordDiagnosisByOutpatientNo(Integer tenantId, String outpatientNo) {
        // Passing a null patient drops the patient filter, so every diagnosis for this tenant and
        // outpatient number is returned.
        return queryMedicalRecordDiagnosis(tenantId, null, outpatientNo);
    }

    @Override
    public List<QueryHistoricalDiagnosisVo> queryHistoricalDiagnosis(Integer tenantId, Integer patientId, Integer medicalDiagnosisType) {
        return outMedicalRecordDiagnosisMapper.queryHistoricalDiagnosis(tenantId, patientId, medicalDiagnosisType);
    }

    /**
     * Rolling back on any Exception means a failed insert also undoes the delete, so the visit
     * never ends up with its old diagnoses gone and only part of the new list saved.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateMedicalRecordDiagnosis(Integer tenantId, Integer patientId, String outpatientNo, List<OutMedicalRecordDiagnosis> diagnosisList) {
        // A null tenant or patient widens this delete to every row carrying the outpatient number;
        // an empty diagnosisList clears the visit and inserts nothing.
        outMedicalRecordDiagnosisMapper.delete(diagnosisOf(tenantId, patientId, outpatientNo));
        for (OutMedicalRecordDiagnosis diagnosis : diagnosisList) {
            // Rows are inserted exactly as given, so the caller must fill in tenant, patient and
            // outpatient number for later reads to find them.
            outMedicalRecordDiagnosisMapper.insert(diagnosis);
        }
    }

    /**
     * 一次就诊的诊断条件，租户与患者为空时不作条件
     */
    private static LambdaQueryWrapper<OutMedicalRecordDiagnosis> diagnosisOf(Integer tenantId, Integer patientId, String outpatientNo) {
        // A new wrapper is built on each call, so the ordering one caller appends never reaches
        // another query.
        return Wrappers.<OutMedicalRecordDiagnosis>lambdaQuery()
                .eq(tenantId != null, OutMedicalRecordDiagnosis::getTenantId, tenantId)
                .eq(patientId != null, OutMedicalRecordDiagnosis::getPatientId, patientId)
                .eq(OutMedicalRecordDiagnosis::getOutpatientNo, outpatientNo);
    }
}
