/*
 * Reads medical insurance settlement data on top of BaseMapper CRUD for HsSettlementInfoEntity. It
 * offers dictionary values by type, settlement records for several IDs, and the record for one ID.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.vo.hsSettlement.DictValueVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutHsSettlementInfoMapper extends BaseMapper<HsSettlementInfoEntity> {

    /**
     * Reads dictionary values for several types in one call, limited to one tenant.
     */
    List<DictValueVo> selectDictListByTypes(@Param("types") List<String> types, @Param("tenantId") Integer tenantId);

    /**
     * Fetches settlements for a list of settlement IDs within one tenant; the single-ID lookup
     * below takes no tenant.
     */
    List<HsSettlementInfoEntity> queryHsSettlmentInfoByIds(@Param("setlIds") List<String> setlIds, @Param("tenantId") Integer tenantId);

    /**
     * 按结算ID查询医保结算信息（取最近一条）
     */
    HsSettlementInfoEntity queryHsSettlmentInfo(@Param("setlId") String setlId);
}
