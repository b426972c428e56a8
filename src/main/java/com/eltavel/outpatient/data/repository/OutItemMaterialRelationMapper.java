package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.OutItemMaterialRelationEntity;

/**
 * 门诊号与物资出库单关联
 */
public interface OutItemMaterialRelationMapper extends BaseMapper<OutItemMaterialRelationEntity> {
}
