/*
 * Queries one patient's prescriptions in a tenant, optionally filtered to a list of delivery
 * statuses.
 */
package com.eltavel.outpatient.api.dto.netHospital;

import java.util.List;

import lombok.Data;

/**
 * 互联网医院患者处方查询
 */
@Data
public class PatientInfoDto {

    private Integer tenantId;

    private Integer patientId;

    /**
     * 发药状态筛选
     */
    private List<Integer> deliveryStatus;
}
