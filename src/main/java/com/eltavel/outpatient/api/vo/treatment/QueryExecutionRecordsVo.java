/*
 * Holds one execution of a treatment item for display: who performed it, who verified it, a
 * remark, and when it was run.
 */
package com.eltavel.outpatient.api.vo.treatment;

import java.util.Date;

import lombok.Data;

/**
 * 治疗项目执行记录（由执行记录按同名属性复制）
 */
@Data
public class QueryExecutionRecordsVo {

    /**
     * Because values are copied by matching property names, renaming any field here stops that
     * value arriving unless the source is renamed too.
     */
    private Integer id;

    private Integer outTreatmentId;

    private Integer operatorId;

    private String operatorName;

    private Integer verifierId;

    private String verifierName;

    private String remark;

    /**
     * 执行时间
     */
    private Date updateTime;
}
