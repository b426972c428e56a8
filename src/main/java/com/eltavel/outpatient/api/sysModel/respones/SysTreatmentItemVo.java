package com.eltavel.outpatient.api.sysModel.respones;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 治疗项目及其收费项（HIS系统服务）
 */
@Data
public class SysTreatmentItemVo {

    /**
     * 项目ID
     */
    private Integer id;

    /**
     * 项目编码
     */
    private String itemCode;

    /**
     * 项目名称
     */
    private String itemName;

    /**
     * 单位
     */
    private String unit;

    /**
     * 治疗类别编码
     */
    private String treatmentTypeCode;

    /**
     * 项目总价（收费项单价×数量之和）
     */
    private BigDecimal totalPrice;

    /**
     * 是否指定执行科室：1 是
     */
    private String executeDeptFlag;

    /**
     * 执行科室ID
     */
    private Integer executeDeptId;

    /**
     * 执行科室名称
     */
    private String executeDeptName;

    /**
     * 执行科室位置
     */
    private String executeDeptPosition;

    /**
     * 标本编码
     */
    private String specimen;

    /**
     * 标本名称
     */
    private String specimenLabel;

    /**
     * 检查类型编码
     */
    private String inspectType;

    /**
     * 检查类型名称
     */
    private String inspectTypeLabel;

    /**
     * 收费项列表
     */
    private List<SysTreatmentChargeVo> sysTreatmentChargeVoList;
}
