/*
 * Models one drug order entry carried in CheckInputVo's advices list. Every field is a String with
 * an explicit fastjson @JSONField name, so each JSON key is fixed to its uppercase form regardless
 * of the getter names Lombok derives from these fields.
 */
package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 合理用药：医嘱（处方药品）
 */
@Data
public class AdviceVo {

    @JSONField(name = "ORDER_NO")
    private String ORDER_NO;

    @JSONField(name = "ORDER_SUB_NO")
    private String ORDER_SUB_NO;

    @JSONField(name = "PRES_ID")
    private String PRES_ID;

    @JSONField(name = "PRES_SEQ_ID")
    private String PRES_SEQ_ID;

    @JSONField(name = "PK_ORDER_NO")
    private String PK_ORDER_NO;

    @JSONField(name = "PRES_DATE")
    private String PRES_DATE;

    /**
     * Dates are kept as text, so their format is whatever the caller writes.
     */
    @JSONField(name = "START_DAY")
    private String START_DAY;

    @JSONField(name = "DRUG_LO_ID")
    private String DRUG_LO_ID;

    @JSONField(name = "DRUG_LO_NAME")
    private String DRUG_LO_NAME;

    @JSONField(name = "ADMINISTRATION")
    private String ADMINISTRATION;

    /**
     * Dosage, frequency, course and package counts are also strings, so numeric values must be
     * formatted as text before they are set.
     */
    @JSONField(name = "DOSAGE")
    private String DOSAGE;

    @JSONField(name = "DOSAGE_UNIT")
    private String DOSAGE_UNIT;

    @JSONField(name = "FREQ_COUNT")
    private String FREQ_COUNT;

    @JSONField(name = "COURSE")
    private String COURSE;

    @JSONField(name = "PKG_COUNT")
    private String PKG_COUNT;

    @JSONField(name = "PKG_UNIT")
    private String PKG_UNIT;

    @JSONField(name = "GROUP_ID")
    private String GROUP_ID;

    @JSONField(name = "DEPT_CODE")
    private String DEPT_CODE;

    @JSONField(name = "USER_ID")
    private String USER_ID;

    @JSONField(name = "DOCTOR_NAME")
    private String DOCTOR_NAME;

    @JSONField(name = "TITLE")
    private String TITLE;

    @JSONField(name = "SKIN_TEST")
    private String SKIN_TEST;

    @JSONField(name = "SKIN_TEST_RESULT")
    private String SKIN_TEST_RESULT;

    @JSONField(name = "DRUG_REMARK")
    private String DRUG_REMARK;

    /**
     * BAK_02 through BAK_05 are passed through under the same uppercase keys, and this class gives
     * them no meaning or default.
     */
    @JSONField(name = "BAK_02")
    private String BAK_02;

    @JSONField(name = "BAK_03")
    private String BAK_03;

    @JSONField(name = "BAK_04")
    private String BAK_04;

    @JSONField(name = "BAK_05")
    private String BAK_05;
}
