/*
 * Flattens one drug line of a prescription together with the patient's name, phone and card number
 * for that outpatient visit; Lombok supplies the accessors.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 患者用药（按门诊号）
 */
@Data
public class PatientDrugByOutpatientVo {

    private String outpatientNo;

    private String name;

    private String phone;

    private String cardNo;

    private String prescriptionNo;

    private String drugName;

    private String specification;

    private BigDecimal quantity;

    private String quantityUnit;
}
