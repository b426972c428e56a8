/*
 * Provides BaseMapper CRUD for ScheduleRecordDetailEntity rows, with no queries of its own.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.schedule.ScheduleRecordDetailEntity;

public interface ScheduleRecordDetailMapper extends BaseMapper<ScheduleRecordDetailEntity> {
}
