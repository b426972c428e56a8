/*
 * Provides MyBatis-Plus BaseMapper CRUD for OutApprovalRecordEntity; it declares no queries of its
 * own.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.datacenter.OutApprovalRecordEntity;

public interface OutApprovalRecordMapper extends BaseMapper<OutApprovalRecordEntity> {
}
