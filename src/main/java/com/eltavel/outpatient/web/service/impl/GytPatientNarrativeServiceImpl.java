/*
 * Saves a patient narrative stamped with its creation time and reads narratives back newest first,
 * ordering by descending id through MyBatis-Plus lambda queries. The per-patient read also adds
 * the diagnoses of the patient's most recent other visit, looked up in tenant 1. The list read
 * copies every narrative into a view object, and the session read passes the not-found case to
 * ExceptionUtils. The shared newestFirst helper supplies the ordering for all three reads.
 */
package com.eltavel.outpatient.web.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.netHospital.GytPatientNarrativeEntity;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.vo.netHospital.GytPatientNarrativeVo;
import com.eltavel.outpatient.data.repository.GytPatientNarrativeMapper;
import com.eltavel.outpatient.data.repository.OutMedicalRecordDiagnosisMapper;
import com.eltavel.outpatient.web.service.GytPatientNarrativeService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GytPatientNarrativeServiceImpl implements GytPatientNarrativeService {

    private static final Logger logger = LoggerFactory.getLogger(GytPatientNarrativeServiceImpl.class);

    @Autowired
    private GytPatientNarrativeMapper gytPatientNarrativeMapper;

    @Autowired
    private OutMedicalRecordDiagnosisMapper outMedicalRecordDiagnosisMapper;

    @Override
    public void patientAddNarrative(GytPatientNarrativeEntity entity) {
        // The creation time is set here, replacing any value the caller supplied, before the row
        // is inserted.
        entity.setCreateTime(new Date());
        gytPatientNarrativeMapper.insert(entity);
    }

    @Override
    public GytPatientNarrativeVo queryNarrative(Integer patientId) {
        // Appending LIMIT 1 as raw SQL keeps selectOne to a single row. With descending id order,
        // that row is the newest narrative of the patient.
        GytPatientNarrativeEntity narrative = gytPatientNarrativeMapper.selectOne(newestFirst()
                .eq(GytPatientNarrativeEntity::getPatientId, patientId).last("LIMIT 1"));
        // When the patient has no narrative, the diagnosis lookup is skipped entirely.
        if (narrative == null) {
            return null;
        }
        GytPatientNarrativeVo vo = new GytPatientNarrativeVo();
        // The copy fills properties whose names and types match; diagnosisList is left unset
        // unless a previous visit is found below.
        BeanUtils.copyProperties(narrative, vo);
        //上次就诊：本次门诊号之外最近有诊断的门诊号
        OutMedicalRecordDiagnosis last = outMedicalRecordDiagnosisMapper.selectOne(Wrappers.<OutMedicalRecordDiagnosis>lambdaQuery()
                .eq(OutMedicalRecordDiagnosis::getTenantId, 1)
                .eq(OutMedicalRecordDiagnosis::getPatientId, patientId)
                .ne(narrative.getOutpatientNo() != null, OutMedicalRecordDiagnosis::getOutpatientNo, narrative.getOutpatientNo())
                .orderByDesc(OutMedicalRecordDiagnosis::getId).last("LIMIT 1"));
        // The ne condition is applied only when the narrative has an outpatient number; otherwise
        // the patient's newest diagnosis from any visit counts. The outpatient number of that row
        // then selects every diagnosis of that visit, oldest id first.
        if (last != null) {
            vo.setDiagnosisList(outMedicalRecordDiagnosisMapper.selectList(Wrappers.<OutMedicalRecordDiagnosis>lambdaQuery()
                    .eq(OutMedicalRecordDiagnosis::getTenantId, 1)
                    .eq(OutMedicalRecordDiagnosis::getOutpatientNo, last.getOutpatientNo())
                    .orderByAsc(OutMedicalRecordDiagnosis::getId)));
        }
        return vo;
    }

    @Override
    public List<GytPatientNarrativeVo> queryNarrativeList(Integer patientId) {
        List<GytPatientNarrativeVo> list = new ArrayList<>();
        // A patient with no narratives gets an empty list, not null.
        for (GytPatientNarrativeEntity narrative : gytPatientNarrativeMapper.selectList(newestFirst()
                .eq(GytPatientNarrativeEntity::getPatientId, patientId))) {
            GytPatientNarrativeVo vo = new GytPatientNarrativeVo();
            BeanUtils.copyProperties(narrative, vo);
            list.add(vo);
        }
        return list;
    }

    @Override
    public GytPatientNarrativeEntity queryNarrativeBySessionId(Integer sessionId) {
        GytPatientNarrativeEntity narrative = gytPatientNarrativeMapper.selectOne(newestFirst()
                .eq(GytPatientNarrativeEntity::getSessionId, sessionId).last("LIMIT 1"));
        // A null result is passed to ExceptionUtils.createException together with the logger, code
        // "500" and the message; a found narrative is returned unchanged.
        ExceptionUtils.createException(logger, narrative == null, "500", "未查询到该会话的患者主述！");
        return narrative;
    }

    /**
     * 主述按新增先后倒序
     */
    private static LambdaQueryWrapper<GytPatientNarrativeEntity> newestFirst() {
        // Each call builds a fresh wrapper, so conditions added by one query never carry into
        // another.
        return Wrappers.<GytPatientNarrativeEntity>lambdaQuery().orderByDesc(GytPatientNarrativeEntity::getId);
    }
}
