/*
 * Adds a list of WesternMedicinePrescriptionsVo to QueryPrescriptionsVo, so one object holds the
 * prescriptions alongside every inherited field.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 门诊处方列表及合计（合计金额沿用父类字段）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryWesternMedicinePrescriptionsVo extends QueryPrescriptionsVo {

    private List<WesternMedicinePrescriptionsVo> prescriptionList;
}
