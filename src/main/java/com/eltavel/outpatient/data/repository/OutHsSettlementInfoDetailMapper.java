/*
 * Maps settlement fund breakdown rows (OutHsSettlementInfoDetaiEntity) with BaseMapper CRUD. It
 * adds a batch insert that takes the whole list, bound as list, and returns an int.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.hsSettlement.OutHsSettlementInfoDetaiEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutHsSettlementInfoDetailMapper extends BaseMapper<OutHsSettlementInfoDetaiEntity> {

    /**
     * 批量新增医保结算基金分项明细
     */
    int insertList(@Param("list") List<OutHsSettlementInfoDetaiEntity> list);
}
