package com.eltavel.outpatient.api.vo.admission;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 医生/科室收入
 */
@Data
public class QueryRevenueVo {

    /**
     * 医生ID或科室ID
     */
    private Integer id;

    /**
     * 医生姓名或科室名称
     */
    private String name;

    /**
     * 就诊人次
     */
    private Integer visitCount;

    /**
     * 挂号费
     */
    private BigDecimal outpatVisitTotalAmount;

    /**
     * 药品收入
     */
    private BigDecimal drugTotalAmount;

    /**
     * 诊疗收入
     */
    private BigDecimal treatmentTotalAmount;

    /**
     * 总收入
     */
    private BigDecimal totalAmount;
}
