/*
 * One charge line for a visit: outpatientNo, item code, name and a whole-number quantity.
 */
package com.eltavel.outpatient.api.vo;

import lombok.Data;

/**
 * 患者治疗项目里用到的碘伏帽（收费明细）
 */
@Data
public class OutTreatmentDfmVo {

    private String outpatientNo;

    /**
     * 收费项编码（物资ID）
     */
    private String materialId;

    private String drugsName;

    private Integer quantity;
}
