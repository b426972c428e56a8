package com.eltavel.outpatient.api.dto;

import lombok.Data;

/**
 * 物资出库明细（HIS系统服务），由 OutTreatmentDfmVo 按同名属性复制
 */
@Data
public class SysMaterialInventoryOutPrescriptionSaveDto {

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 物资ID
     */
    private String materialId;

    /**
     * 出库数量
     */
    private Integer quantity;
}
