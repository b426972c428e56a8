/*
 * Adds a list insert for infusion execution records (OutInfusionOfFluidsRecordEntity) to
 * BaseMapper CRUD.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.infusionOfFluids.OutInfusionOfFluidsRecordEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutInfusionOfFluidsRecordMapper extends BaseMapper<OutInfusionOfFluidsRecordEntity> {

    /**
     * The entities are bound as list; the method returns an int.
     */
    int insertList(@Param("list") List<OutInfusionOfFluidsRecordEntity> list);
}
