package com.eltavel.outpatient.api.vo.medicalRecord;

import lombok.Data;

/**
 * 药品及其分类
 */
@Data
public class GetDrugTypeVo {
    /**
     * 药品编号
     */
    private String drugId;

    /**
     * 药品名称
     */
    private String drugName;

    /**
     * 药品分类ID
     */
    private Integer classificationId;
}
