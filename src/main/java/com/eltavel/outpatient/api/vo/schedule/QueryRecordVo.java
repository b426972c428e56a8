/*
 * Pairs a doctor id with a repeat-visit outpatient category code, its name and its fee.
 */
package com.eltavel.outpatient.api.vo.schedule;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 排班医生的复诊类别及挂号费
 */
@Data
public class QueryRecordVo {

    private Integer doctorId;

    /**
     * 复诊门诊类别
     */
    private String repeatTypeCode;

    private String repeatTypeName;

    /**
     * 复诊挂号费
     */
    private BigDecimal repeatFee;
}
