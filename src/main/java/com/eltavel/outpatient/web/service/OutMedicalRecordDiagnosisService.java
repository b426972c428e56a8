package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryHistoricalDiagnosisVo;

import java.util.List;

/**
 * 门诊病历诊断
 */
public interface OutMedicalRecordDiagnosisService {

    /**
     * 查询患者一次就诊的诊断
     */
    List<OutMedicalRecordDiagnosis> queryMedicalRecordDiagnosis(Integer tenantId, Integer patientId, String outpatientNo);

    /**
     * 按门诊号查询诊断
     */
    List<OutMedicalRecordDiagnosis> queryMedicalRecordDiagnosisByOutpatientNo(Integer tenantId, String outpatientNo);

    /**
     * 查询患者某一诊断类型的历史诊断
     */
    List<QueryHistoricalDiagnosisVo> queryHistoricalDiagnosis(Integer tenantId, Integer patientId, Integer medicalDiagnosisType);

    /**
     * 以新的诊断替换一次就诊的诊断
     */
    void updateMedicalRecordDiagnosis(Integer tenantId, Integer patientId, String outpatientNo, List<OutMedicalRecordDiagnosis> diagnosisList);
}
