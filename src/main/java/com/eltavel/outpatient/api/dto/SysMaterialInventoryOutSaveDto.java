package com.eltavel.outpatient.api.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 物资出库保存入参（HIS系统服务）
 */
@Data
public class SysMaterialInventoryOutSaveDto {

    /**
     * 出库库房
     */
    private String outboundWarehouse;

    /**
     * 领用科室
     */
    private String departmentId;

    /**
     * 出库时间
     */
    private Date outboundTime;

    /**
     * 出库方式
     */
    private String outboundMethod;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 出库明细
     */
    private List<SysMaterialInventoryOutPrescriptionSaveDto> prescripList;
}
