/*
 * Top-level push payload that pairs a list of prescriptions with a flat list of drug lines.
 */
package com.eltavel.outpatient.api.model.prescription.tisane;

import java.util.List;

import lombok.Data;

/**
 * 代煎推送报文
 */
@Data
public class TisaneEntity {

    private List<TisanePrescriptionEntity> prescription;

    private List<TisaneDrugEntity> drug;
}
