/*
 * Voids one disease course record by id, naming the operator and giving a reason.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 病程记录作废
 */
@Data
public class InvalidCourseOfIllnessDto {
    /**
     * 病程记录ID
     */
    private Integer id;

    private Integer operatorId;

    private String operatorName;

    /**
     * 作废原因
     */
    private String remark;
}
