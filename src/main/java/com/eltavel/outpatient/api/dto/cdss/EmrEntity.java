package com.eltavel.outpatient.api.dto.cdss;

import java.util.List;

import lombok.Data;

/**
 * CDSS 电子病历
 */
@Data
public class EmrEntity {

    /**
     * 触发动作，如 提交
     */
    private String trigger;

    /**
     * 场景，如 门诊记录
     */
    private List<String> 场景;

    /**
     * 工作人员信息
     */
    private StaffInformaEntity 工作人员信息;

    /**
     * 患者信息
     */
    private PatientInformaEntity 患者信息;

    /**
     * 门诊记录
     */
    private OutpatientRecordsEntity 门诊记录;
}
