package com.eltavel.outpatient.api.dto.cdss;

import lombok.Data;

/**
 * CDSS 诊断画像入参（SDK服务）
 */
@Data
public class Whole {

    /**
     * 电子病历
     */
    private EmrEntity emr;
}
