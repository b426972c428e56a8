package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.OutPrintTimeRecordEntity;

/**
 * 处方打印时间记录
 */
public interface OutPrintTimeRecordMapper extends BaseMapper<OutPrintTimeRecordEntity> {
}
