/*
 * MyBatis mapper for schedule records; BaseMapper gives CRUD on ScheduleRecordEntity, and the two
 * queries turn DTO filters into list views.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.dto.QueryScheduleRecordDto;
import com.eltavel.outpatient.api.dto.schedule.QueryRecordDto;
import com.eltavel.outpatient.api.model.schedule.ScheduleRecordEntity;
import com.eltavel.outpatient.api.vo.schedule.QueryRecordVo;
import com.eltavel.outpatient.api.vo.schedule.QueryScheduleRecordVo;

import java.util.List;

public interface ScheduleRecordMapper extends BaseMapper<ScheduleRecordEntity> {

    List<QueryScheduleRecordVo> queryRecord(QueryScheduleRecordDto dto);

    List<QueryRecordVo> selectListByHy(QueryRecordDto dto);
}
