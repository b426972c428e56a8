package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.model.netHospital.GytPatientNarrativeEntity;
import com.eltavel.outpatient.api.vo.netHospital.GytPatientNarrativeVo;

import java.util.List;

/**
 * 患者主述（赣医通）
 */
public interface GytPatientNarrativeService {

    /**
     * 新增患者主述
     */
    void patientAddNarrative(GytPatientNarrativeEntity entity);

    /**
     * 查询患者最近的主述及上次就诊的诊断，无主述时为空
     */
    GytPatientNarrativeVo queryNarrative(Integer patientId);

    /**
     * 查询患者历史主述，最近的在前
     */
    List<GytPatientNarrativeVo> queryNarrativeList(Integer patientId);

    /**
     * 查询会话最近的主述
     */
    GytPatientNarrativeEntity queryNarrativeBySessionId(Integer sessionId);
}
