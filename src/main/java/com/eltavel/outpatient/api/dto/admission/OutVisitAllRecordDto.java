/*
 * Filters for listing outpatient records by tenant, patient, name, card, department, doctor and
 * visit date range. Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.eltavel.outpatient.api.dto.admission;

import lombok.Data;

/**
 * 门诊病历列表（含患者历史诊断导出）查询条件
 */
@Data
public class OutVisitAllRecordDto {

    private Integer tenantId;

    private Integer current = 1;

    private Integer size = 10;

    private Integer patientId;

    /**
     * 患者姓名（模糊）
     */
    private String patientName;

    /**
     * 证件号码
     */
    private String cardNo;

    private Integer deptId;

    private Integer doctorId;

    /**
     * 就诊开始日期 yyyy-MM-dd
     */
    private String startDate;

    /**
     * 就诊结束日期 yyyy-MM-dd
     */
    private String endDate;
}
