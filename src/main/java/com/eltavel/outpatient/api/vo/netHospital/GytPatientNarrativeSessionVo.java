/*
 * Holds one patient narrative tied to a session and an outpatient number, plus a Boolean diagnosis
 * flag that stays null when unset.
 */
package com.eltavel.outpatient.api.vo.netHospital;

import java.util.Date;

import lombok.Data;

/**
 * 会话的患者主述
 */
@Data
public class GytPatientNarrativeSessionVo {

    private Integer id;

    private Integer patientId;

    private Integer sessionId;

    private String outpatientNo;

    private String narrative;

    private String psnNo;

    private Date createTime;

    /**
     * 该门诊号是否已有诊断
     */
    private Boolean isDiagnosis;
}
