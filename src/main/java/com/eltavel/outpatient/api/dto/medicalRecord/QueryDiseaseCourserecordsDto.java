/*
 * Filters a patient's disease course records by recording method, recorder name and a time range
 * given as text down to seconds.
 */
package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 查询患者病程记录
 */
@Data
public class QueryDiseaseCourserecordsDto {
    private Integer tenantId;

    private Integer patientId;

    /**
     * 记录方式：1、电话，2、短信，3、微信，4、其他
     */
    private String recordType;

    /**
     * 记录人
     */
    private String createName;

    /**
     * 开始时间 yyyy-MM-dd HH:mm:ss
     */
    private String startTime;

    /**
     * 结束时间 yyyy-MM-dd HH:mm:ss
     */
    private String endTime;
}
