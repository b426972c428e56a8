/*
 * Describes the prescribing doctor for the drug check with five string fields, each written under
 * the uppercase JSON key given by its @JSONField.
 */
package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 合理用药：开方医生
 */
@Data
public class DoctorVo {

    @JSONField(name = "POSITION")
    private String POSITION;

    @JSONField(name = "NAME")
    private String NAME;

    @JSONField(name = "USER_ID")
    private String USER_ID;

    @JSONField(name = "DEPT_CODE")
    private String DEPT_CODE;

    @JSONField(name = "DEPT_NAME")
    private String DEPT_NAME;
}
