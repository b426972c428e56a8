/*
 * Names one infusion step by operator, outpatient number, prescription, group number and execution
 * count; operateCode and operateName say which step is performed.
 */
package com.eltavel.outpatient.api.dto.infusionOfFluids;

import lombok.Data;

/**
 * 操作门诊输液单：配药、核对、开始输液、结束输液
 */
@Data
public class OperateInfusionDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 处方号
     */
    private String prescriptionNo;

    /**
     * 组号
     */
    private Integer groupNo;

    /**
     * 执行次数
     */
    private Integer execCount;

    /**
     * 操作编码
     */
    private String operateCode;

    /**
     * 操作名称
     */
    private String operateName;
}
