package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutTreatmentItemsMapper extends BaseMapper<OutTreatmentItems> {

    List<QueryItemsVo> queryItems(@Param("dto") QueryItemsDto dto);
}
