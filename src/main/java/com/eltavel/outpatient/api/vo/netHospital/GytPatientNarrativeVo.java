/*
 * Returns a patient's narrative for a session together with the previous visit's diagnoses and
 * chronic-disease filing data. The chronic list stores raw List values inside LinkedHashMaps, so
 * element types are unchecked while key insertion order is kept.
 */
package com.eltavel.outpatient.api.vo.netHospital;

import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Data;

/**
 * 患者主述及上次诊断
 */
@Data
public class GytPatientNarrativeVo {

    private Integer id;

    private Integer patientId;

    private Integer sessionId;

    private String outpatientNo;

    private String narrative;

    /**
     * 医保人员编号
     */
    private String psnNo;

    private Date createTime;

    /**
     * 上次就诊的诊断
     */
    private List<OutMedicalRecordDiagnosis> diagnosisList;

    /**
     * 慢特病备案
     */
    private List<LinkedHashMap<String, List>> medicalChronicList;
}
