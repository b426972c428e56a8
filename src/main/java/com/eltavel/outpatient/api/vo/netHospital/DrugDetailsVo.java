/*
 * Holds one dispensed-drug line: prescription, patient, drug identity and specification, quantity
 * with its unit, and issue time; Lombok generates the accessors.
 */
package com.eltavel.outpatient.api.vo.netHospital;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 用药明细
 */
@Data
public class DrugDetailsVo {

    private String prescriptionNo;

    private String patientName;

    private String drugNo;

    private String drugName;

    private String specification;

    private BigDecimal quantity;

    private String quantityUnit;

    private Date issueTime;
}
