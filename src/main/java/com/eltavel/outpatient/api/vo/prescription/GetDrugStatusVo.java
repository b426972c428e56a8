/*
 * Pairs a drug number and name with its enablement status, which is held as a string code.
 */
package com.eltavel.outpatient.api.vo.prescription;

import lombok.Data;

/**
 * 处方药品启用状态
 */
@Data
public class GetDrugStatusVo {

    private String drugNo;

    private String drugName;

    /**
     * 启用状态：0 未启用
     */
    private String status;
}
