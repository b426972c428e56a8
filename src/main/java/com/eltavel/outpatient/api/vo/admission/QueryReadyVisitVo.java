/*
 * Pairs a department and a doctor, each given by id and name, with a count of waiting patients;
 * Lombok supplies the accessors.
 */
package com.eltavel.outpatient.api.vo.admission;

import lombok.Data;

/**
 * 医生今日待接诊人数
 */
@Data
public class QueryReadyVisitVo {

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * 待接诊人数
     */
    private Integer readyVisitCount;
}
