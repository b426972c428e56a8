/*
 * Reads schedule data: a paged list of schedule records, a list from selectListByHy, and the
 * time-slot details of one schedule. All three are pass-throughs to mappers; only the paged query
 * adds logic, converting PageHelper's page information into the project's PageResult.
 */
package com.eltavel.outpatient.web.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.QueryScheduleRecordDto;
import com.eltavel.outpatient.api.dto.schedule.QueryRecordDto;
import com.eltavel.outpatient.api.model.schedule.ScheduleRecordDetailEntity;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.schedule.QueryRecordVo;
import com.eltavel.outpatient.api.vo.schedule.QueryScheduleRecordVo;
import com.eltavel.outpatient.data.repository.ScheduleRecordDetailMapper;
import com.eltavel.outpatient.data.repository.ScheduleRecordMapper;
import com.eltavel.outpatient.web.service.ScheduleService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleServiceImpl implements ScheduleService {

    @Autowired
    private ScheduleRecordMapper scheduleRecordMapper;

    @Autowired
    private ScheduleRecordDetailMapper scheduleRecordDetailMapper;

    @Override
    public ResponseData<PageResult<QueryScheduleRecordVo>> queryRecord(QueryScheduleRecordDto dto) {
        // startPage affects only the next query run on this thread, so it must stay directly
        // before queryRecord with no other mapper call in between.
        PageHelper.startPage(dto.getCurrent(), dto.getSize());
        List<QueryScheduleRecordVo> records = scheduleRecordMapper.queryRecord(dto);
        // PageInfo reads the total and page count that PageHelper recorded for the list it
        // returned.
        PageInfo<QueryScheduleRecordVo> pageInfo = new PageInfo<>(records);
        PageResult<QueryScheduleRecordVo> pageResult = new PageResult<>(dto.getCurrent(), dto.getSize());
        // The total row count is narrowed to int to fit PageResult.
        pageResult.setTotal((int) pageInfo.getTotal());
        pageResult.setPages(pageInfo.getPages());
        pageResult.setRecords(records);
        return ResponseData.success(pageResult);
    }

    @Override
    public List<QueryRecordVo> selectListByHy(QueryRecordDto dto) {
        return scheduleRecordMapper.selectListByHy(dto);
    }

    @Override
    public ResponseData<List<ScheduleRecordDetailEntity>> queryRecordDetail(String scheduleCode, Integer reservationId) {
        // Details are always filtered by schedule code; the reservation filter is added only when
        // an id is given. Rows are sorted by start time so the slots come back in time order.
        return ResponseData.success(scheduleRecordDetailMapper.selectList(Wrappers.<ScheduleRecordDetailEntity>lambdaQuery()
                .eq(ScheduleRecordDetailEntity::getScheduleCode, scheduleCode)
                .eq(reservationId != null, ScheduleRecordDetailEntity::getReservationId, reservationId)
                .orderByAsc(ScheduleRecordDetailEntity::getStartTime)));
    }
}
