/*
 * Records execution or barcode printing of one treatment item by its id, with the operator and a
 * separate verifier.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 治疗项目执行、打印条码
 */
@Data
public class ImplementDto {

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 治疗项目ID
     */
    private Integer id;

    /**
     * 核对人ID
     */
    private Integer verifierID;

    /**
     * 核对人
     */
    private String verifier;

    private String remarks;
}
