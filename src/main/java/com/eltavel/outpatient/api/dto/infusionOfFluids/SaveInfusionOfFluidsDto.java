/*
 * Input for creating or editing an outpatient infusion order from one prescription, with operator
 * details, a generate flag and the list of infusion drug lines.
 */
package com.eltavel.outpatient.api.dto.infusionOfFluids;

import java.util.List;

import lombok.Data;

/**
 * 生成（修改）门诊输液单
 */
@Data
public class SaveInfusionOfFluidsDto {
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
     * 处方类型
     */
    private Integer prescriptionType;

    /**
     * 是否生成输液单：1、生成
     */
    private String generateFlag;

    /**
     * 输液药品列表
     */
    private List<SaveInfusionOfFluidsDetailDto> detailList;
}
