package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.QueryScheduleRecordDto;
import com.eltavel.outpatient.api.dto.schedule.QueryRecordDto;
import com.eltavel.outpatient.api.model.schedule.ScheduleRecordDetailEntity;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.schedule.QueryRecordVo;
import com.eltavel.outpatient.api.vo.schedule.QueryScheduleRecordVo;

import java.util.List;

/**
 * 医生排班
 */
public interface ScheduleService {

    /**
     * 分页查询排班信息
     */
    ResponseData<PageResult<QueryScheduleRecordVo>> queryRecord(QueryScheduleRecordDto dto);

    /**
     * 查询科室某日排班医生的复诊类别及挂号费
     */
    List<QueryRecordVo> selectListByHy(QueryRecordDto dto);

    /**
     * 查询排班的号源明细，有预约ID时只查该预约占用的号源
     */
    ResponseData<List<ScheduleRecordDetailEntity>> queryRecordDetail(String scheduleCode, Integer reservationId);
}
