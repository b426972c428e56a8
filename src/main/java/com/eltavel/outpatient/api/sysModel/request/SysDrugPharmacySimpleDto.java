package com.eltavel.outpatient.api.sysModel.request;

import lombok.Data;

/**
 * 药房药品批次查询入参（HIS系统服务）
 */
@Data
public class SysDrugPharmacySimpleDto {

    /**
     * 药品ID
     */
    private String drugsId;

    /**
     * 机构ID
     */
    private Integer tenantId;

    /**
     * 药房（库房）
     */
    private String warehouse;

    /**
     * 库存变动方向：on 入库，off 出库
     */
    private String isPlus;

    /**
     * 处方号
     */
    private String prescriptionNo;
}
