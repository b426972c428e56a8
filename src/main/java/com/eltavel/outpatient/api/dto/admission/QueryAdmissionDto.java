/*
 * Filters registration records by patient name, outpatient number, phone, patient ID, department,
 * doctor, status and a text date range. The page defaults to 1.
 */
package com.eltavel.outpatient.api.dto.admission;

import lombok.Data;

/**
 * 挂号登记记录（就诊患者）查询条件：姓名/就诊号/手机号/患者id/接诊状态/开始日期/结束日期
 */
@Data
public class QueryAdmissionDto {

    private Integer tenantId;

    private Integer current = 1;

    /**
     * Rows per page; stays 10 when the request omits it.
     */
    private Integer size = 10;

    private String patientName;

    /**
     * 门诊号
     */
    private String outpatientNo;

    private String phone;

    private Integer patientId;

    private Integer deptId;

    private Integer doctorId;

    /**
     * 挂号状态
     */
    private Integer status;

    /**
     * 开始日期 yyyy-MM-dd
     */
    private String startDate;

    /**
     * 结束日期 yyyy-MM-dd
     */
    private String endDate;
}
