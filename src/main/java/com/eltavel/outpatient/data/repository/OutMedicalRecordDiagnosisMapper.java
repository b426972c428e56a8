/*
 * Reads a patient's earlier diagnoses on top of BaseMapper CRUD for OutMedicalRecordDiagnosis.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryHistoricalDiagnosisVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutMedicalRecordDiagnosisMapper extends BaseMapper<OutMedicalRecordDiagnosis> {

    /**
     * Filters by tenant, patient and diagnosis type together. The results are
     * QueryHistoricalDiagnosisVo rows rather than entities, so their columns come from the mapper
     * XML.
     */
    List<QueryHistoricalDiagnosisVo> queryHistoricalDiagnosis(@Param("tenantId") Integer tenantId, @Param("patientId") Integer patientId,
                                                              @Param("medicalDiagnosisType") Integer medicalDiagnosisType);
}
