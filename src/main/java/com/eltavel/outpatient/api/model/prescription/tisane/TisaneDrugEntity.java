/*
 * One drug line of the push message. Every field is a String, and pspnum is the same field that
 * TisanePrescriptionEntity carries.
 */
package com.eltavel.outpatient.api.model.prescription.tisane;

import lombok.Data;

/**
 * 代煎推送的处方药品
 */
@Data
public class TisaneDrugEntity {

    /**
     * 处方编号
     */
    private String pspnum;

    private String drugnum;

    private String drugname;

    /**
     * 单剂数量
     */
    private String drugallnum;

    /**
     * 总重量（剂数 × 单剂数量）
     */
    private String drugweight;

    /**
     * 剂数
     */
    private String tienum;

    private String unit;
}
