/*
 * Aggregates one doctor's workload for a single visit date: visit counts, prescription count and
 * the collected amount, with Lombok-generated accessors.
 */
package com.eltavel.outpatient.api.vo.admission;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 门诊医生工作量（按就诊日期）
 */
@Data
public class OutpatientWorkloadVo {

    /**
     * 就诊日期 yyyy-MM-dd
     */
    private String visitDate;

    /**
     * Identifies the doctor by name alone, because this row carries no doctor id.
     */
    private String doctorName;

    /**
     * 接诊人次
     */
    private Integer visitCount;

    /**
     * 初诊人次
     */
    private Integer firstVisitCount;

    /**
     * 复诊人次
     */
    private Integer furtherVisitCount;

    /**
     * 处方数
     */
    private Integer prescriptionCount;

    /**
     * 已收费金额
     */
    private BigDecimal totalAmount;
}
