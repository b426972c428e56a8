/*
 * Looks up one visit by its required outpatient number, optionally narrowed by prescription type
 * and a list of delivery statuses. The operator and operator source travel with the request.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 按门诊号查询门诊信息、病历、打印数据等
 */
@Data
public class OutpatientInfomationDto {
    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 操作来源
     */
    private String operatorSource;

    /**
     * 门诊号
     */
    @NotBlank(message = "门诊号不能为空")
    private String outpatientNo;

    /**
     * 处方类型
     */
    private Integer prescriptionType;

    /**
     * 发药状态
     */
    private List<Integer> deliveryStatus;
}
