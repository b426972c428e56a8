package com.eltavel.outpatient.api.sysModel.request;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;

/**
 * 药房出库单入参（HIS系统服务）：处方出库及出库单状态变更
 */
@Data
public class SysDrugPharmacyOutDto {

    /**
     * 出库单ID（库存单号）
     */
    private String id;

    /**
     * 处方号
     */
    private String prescriptionNo;

    /**
     * 药房（库房）
     */
    private String warehouse;

    /**
     * 出库单状态：2 已发药，3 已作废，4 已退药
     */
    private String status;

    /**
     * 出库药品：药品ID -> 数量
     */
    private Map<String, BigDecimal> drugs;
}
