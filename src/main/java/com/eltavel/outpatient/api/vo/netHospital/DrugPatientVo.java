/*
 * Identifies one patient by id, name and phone, with Lombok accessors.
 */
package com.eltavel.outpatient.api.vo.netHospital;

import lombok.Data;

/**
 * 购买某药品的患者
 */
@Data
public class DrugPatientVo {

    private Integer patientId;

    private String patientName;

    private String phone;
}
