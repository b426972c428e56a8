package com.eltavel.outpatient.api.vo.prescription;

import lombok.Data;

/**
 * 门诊发药统计
 */
@Data
public class QueryOutpatientDispensedVo {

    /**
     * 已发药
     */
    private Integer medicationIssued;

    /**
     * 待发药
     */
    private Integer pendingMedication;

    /**
     * 待缴费
     */
    private Integer pendingPayment;
}
