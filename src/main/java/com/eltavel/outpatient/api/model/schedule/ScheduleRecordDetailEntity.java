/*
 * Maps one time slot of a schedule to out_schedule_record_detail, linked to its schedule by
 * scheduleCode.
 */
package com.eltavel.outpatient.api.model.schedule;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 排班号源明细（时段）
 */
@Data
@TableName("out_schedule_record_detail")
public class ScheduleRecordDetailEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 排班编码
     */
    private String scheduleCode;

    /**
     * 开始时间 HH:mm
     */
    private String startTime;

    /**
     * 结束时间 HH:mm
     */
    private String endTime;

    /**
     * 占用该号源的预约ID，空为未预约
     */
    private Integer reservationId;
}
