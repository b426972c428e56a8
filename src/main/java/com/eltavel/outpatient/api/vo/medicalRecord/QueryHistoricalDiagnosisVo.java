package com.eltavel.outpatient.api.vo.medicalRecord;

import java.util.Date;

import lombok.Data;

/**
 * 患者历史诊断
 */
@Data
public class QueryHistoricalDiagnosisVo {
    /**
     * 诊断名称
     */
    private String diagnosis;

    /**
     * 诊断编码
     */
    private String icdCode;

    /**
     * 诊断方式：1、中医，2、西医
     */
    private Integer diagnosticType;

    /**
     * 诊断次数
     */
    private Integer times;

    /**
     * 最近一次诊断时间
     */
    private Date lastTime;
}
