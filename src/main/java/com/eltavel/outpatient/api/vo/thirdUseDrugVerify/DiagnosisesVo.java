/*
 * Holds all diagnoses as one string under the uppercase JSON key DIAGNOSISES.
 */
package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 合理用药：诊断
 */
@Data
public class DiagnosisesVo {

    @JSONField(name = "DIAGNOSISES")
    private String DIAGNOSISES;
}
