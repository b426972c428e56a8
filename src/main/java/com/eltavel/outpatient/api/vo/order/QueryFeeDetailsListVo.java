/*
 * Describes one charged item on an order: its insurance codes and level, quantity, herbal dose
 * counts, unit price, total and payment status. Lombok provides the accessors.
 */
package com.eltavel.outpatient.api.vo.order;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 订单收费项目明细
 */
@Data
public class QueryFeeDetailsListVo {

    /**
     * 项目（药品）名称
     */
    private String name;

    /**
     * 规格
     */
    private String spec;

    private String medicalInsuranceCode;

    private String medicalInsuranceName;

    private String insuranceDrugCode;

    /**
     * 医保等级
     */
    private String level;

    /**
     * Quantity is a BigDecimal, so fractional amounts keep their exact value; herbal items also
     * use the quantityPerSticker and numberOfStickers fields below.
     */
    private BigDecimal quantity;

    /**
     * 每帖数量
     */
    private BigDecimal quantityPerSticker;

    /**
     * 贴数
     */
    private Integer numberOfStickers;

    /**
     * 单价
     */
    private BigDecimal drugPriceAmount;

    /**
     * 金额
     */
    private BigDecimal totalDrugAmount;

    private Integer paymentStatus;
}
