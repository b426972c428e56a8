/*
 * Describes one treatment item row, as returned by the item, item-record and inspection-checklist
 * queries of OutTreatmentItemsMapper. It holds the item and its category, the patient, the payment
 * status, and the item's current charge settings as a SysTreatmentItemVo.
 */
package com.eltavel.outpatient.api.vo.treatment;

import com.eltavel.outpatient.api.sysModel.respones.SysTreatmentItemVo;

import lombok.Data;

/**
 * 门诊治疗项目
 */
@Data
public class QueryItemsVo {
    private Integer id;

    /**
     * 治疗项目ID
     */
    private Integer outTreatmentId;

    /**
     * 项目编号
     */
    private String itemsNo;

    /**
     * 项目名称
     */
    private String name;

    /**
     * 数量
     */
    private Integer quantity;

    /**
     * 项目类别
     */
    private Integer treatmentCategory;

    private String treatmentCategoryName;

    private String patientName;

    /**
     * 性别
     */
    private String patientSex;

    /**
     * 就诊卡号
     */
    private String patientCardNo;

    /**
     * 支付状态
     */
    private Integer paymentStatus;

    /**
     * Display text carried beside the numeric paymentStatus; the two are filled separately, so
     * keep them consistent.
     */
    private String paymentStatusStr;

    /**
     * 项目当前的收费信息
     */
    private SysTreatmentItemVo newItems;
}
