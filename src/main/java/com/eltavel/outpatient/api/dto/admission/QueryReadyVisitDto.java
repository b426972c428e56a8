/*
 * Names the tenant, department and doctor whose waiting patients are queried.
 */
package com.eltavel.outpatient.api.dto.admission;

import lombok.Data;

/**
 * 医生待接诊信息查询条件
 */
@Data
public class QueryReadyVisitDto {

    private Integer tenantId;

    private Integer deptId;

    private Integer doctorId;
}
