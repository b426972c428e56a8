package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.OutPrintRecordEntity;

/**
 * 处方打印记录
 */
public interface OutPrintRecordMapper extends BaseMapper<OutPrintRecordEntity> {
}
