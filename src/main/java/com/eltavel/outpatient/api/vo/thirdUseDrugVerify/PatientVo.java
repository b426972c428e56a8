/*
 * Carries the patient section of a rational drug use check as JSON, every value a String. Each
 * @JSONField pins the fastjson key to the upper-case name shown, so renaming a Java field does not
 * change the key sent or read.
 */
package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 合理用药：患者
 */
@Data
public class PatientVo {

    @JSONField(name = "ID")
    private String ID;

    @JSONField(name = "NAME")
    private String NAME;

    @JSONField(name = "GENDER")
    private String GENDER;

    @JSONField(name = "BIRTH")
    private String BIRTH;

    @JSONField(name = "HEIGHT")
    private String HEIGHT;

    @JSONField(name = "WEIGHT")
    private String WEIGHT;

    /**
     * The key is spelled ALERGY_DRUGS exactly, and the other side must use that same key.
     */
    @JSONField(name = "ALERGY_DRUGS")
    private String ALERGY_DRUGS;

    @JSONField(name = "PATIENT_PRES_ID")
    private String PATIENT_PRES_ID;

    @JSONField(name = "IDENTITY_TYPE")
    private String IDENTITY_TYPE;

    @JSONField(name = "FEE_TYPE")
    private String FEE_TYPE;

    @JSONField(name = "DRUG_HISTORY")
    private String DRUG_HISTORY;

    @JSONField(name = "VISIT_ID")
    private String VISIT_ID;
}
