package com.eltavel.outpatient.api.vo.cdss;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * CDSS 诊断画像结果（SDK服务）
 */
@Data
public class CDSSDiagnoseResponse {

    /**
     * 疑似诊断
     */
    private List<Map<String, Object>> 疑似诊断;
}
