package com.eltavel.outpatient.api.vo.medicalRecord;

import lombok.Data;

/**
 * 按就诊来源统计的就诊次数
 */
@Data
public class QueryDiagnosisTotalsVo {
    /**
     * 就诊来源
     */
    private String strValue;

    /**
     * 就诊来源名称
     */
    private String strName;

    /**
     * 次数
     */
    private Integer size;
}
