package com.eltavel.outpatient.api.vo.medicalRecord;

import java.util.List;

import lombok.Data;

/**
 * 患者诊疗记录及按来源统计
 */
@Data
public class QueryDiagnosisRecordsVo {
    /**
     * 诊疗记录
     */
    private List<QueryDiagnosisTreatmentRecordsVo> diagnosisTreatmentRecordsList;

    /**
     * 按就诊来源统计
     */
    private List<QueryDiagnosisTotalsVo> totalList;

    /**
     * 就诊总次数
     */
    private Integer totalQuantity;
}
