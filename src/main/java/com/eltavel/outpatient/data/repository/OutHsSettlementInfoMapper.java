package com.eltavel.outpatient.data.repository;

import com.eltavel.outpatient.api.vo.hsSettlement.DictValueVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutHsSettlementInfoMapper {

    List<DictValueVo> selectDictListByTypes(@Param("types") List<String> types, @Param("tenantId") Integer tenantId);
}
