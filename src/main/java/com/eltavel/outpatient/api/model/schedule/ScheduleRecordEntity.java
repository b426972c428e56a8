/*
 * Maps a doctor's schedule for one date to out_schedule_record. Its time slots are rows in
 * out_schedule_record_detail that share the same scheduleCode.
 */
package com.eltavel.outpatient.api.model.schedule;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 医生排班
 */
@Data
@TableName("out_schedule_record")
public class ScheduleRecordEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 排班编码
     */
    private String scheduleCode;

    /**
     * 排班日期
     */
    private Date scheduleDate;

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * 门诊类别，为空时按医生的复诊类别挂号
     */
    private String outpatientType;
}
