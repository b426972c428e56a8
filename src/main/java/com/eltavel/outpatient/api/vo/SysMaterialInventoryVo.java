package com.eltavel.outpatient.api.vo;

import lombok.Data;

/**
 * 物资出库单明细（HIS系统服务），出库数量记为负数
 */
@Data
public class SysMaterialInventoryVo {

    /**
     * 物资ID
     */
    private String id;

    /**
     * 物资内部编码
     */
    private Integer internalCode;

    /**
     * 物资名称
     */
    private String drugsName;

    /**
     * 规格
     */
    private String specifications;

    /**
     * 生产厂家
     */
    private String manufacturer;

    /**
     * 单位
     */
    private String unit;

    /**
     * 批号
     */
    private String batchNumber;

    /**
     * 货架号
     */
    private String shelfNumber;

    /**
     * 库存变动数量（出库为负数）
     */
    private Integer actualInventory;
}
