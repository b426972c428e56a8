/*
 * Summarises the sales of one drug, keyed by a string drug id; the BigDecimal quantity allows
 * fractional amounts.
 */
package com.eltavel.outpatient.api.vo.netHospital;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 药品销售数量
 */
@Data
public class DrugStatisticsVo {

    private String drugsId;

    /**
     * 销售数量
     */
    private BigDecimal quantity;

    /**
     * 购买人数
     */
    private Integer patientCount;
}
