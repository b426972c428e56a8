/*
 * Filters for the outpatient visit log by department, doctor, patient name, visit type and date
 * range. The page defaults to 1 and the size to 10. The visit-type flag is a String code, so
 * compare it with "1" or "2" rather than with numbers.
 */
package com.eltavel.outpatient.api.dto.admission;

import lombok.Data;

/**
 * 门诊日志（接诊次数统计、新患者导出）查询条件
 */
@Data
public class OutVisitRecordDto {

    private Integer tenantId;

    private Integer current = 1;

    /**
     * 每页条数，-1 查询全部
     */
    private Integer size = 10;

    private Integer deptId;

    private Integer doctorId;

    /**
     * 患者姓名（模糊）
     */
    private String patientName;

    /**
     * 初复诊：1、初诊，2、复诊
     */
    private String firstVisitFlag;

    /**
     * 就诊开始日期 yyyy-MM-dd
     */
    private String startDate;

    /**
     * 就诊结束日期 yyyy-MM-dd
     */
    private String endDate;
}
