/*
 * Adds a main id and a string prescription type to the inherited prescription fields, and equality
 * includes the parent's fields.
 */
package com.eltavel.outpatient.api.vo.prescription;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 一次就诊的处方用药
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryMedicationVo extends WesternMedicinePrescriptionsVo {

    private String mainId;

    /**
     * 处方类型（线上处方取互联网医院的 orderType）
     */
    private String recipeType;
}
