/*
 * Describes one schedule slot: code, date as text, department and doctor by id and name,
 * outpatient category code and name, and fee.
 */
package com.eltavel.outpatient.api.vo.schedule;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 排班信息
 */
@Data
public class QueryScheduleRecordVo {

    private String scheduleCode;

    private String scheduleDate;

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * 门诊类别
     */
    private String outpatientType;

    private String outpatientTypeName;

    /**
     * 挂号费，排班未定门诊类别时为空
     */
    private BigDecimal regFee;
}
