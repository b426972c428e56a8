/*
 * Queries a patient's use of one drug over a time range; there is no tenant field.
 */
package com.eltavel.outpatient.api.dto.netHospital;

import lombok.Data;

/**
 * 互联网医院药品用药查询
 */
@Data
public class QueryDTO {

    private Integer patientId;

    private String drugsId;

    private String startTime;

    private String endTime;
}
