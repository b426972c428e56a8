/*
 * Serves infusion data for OutInfusionOfFluidsEntity on top of BaseMapper CRUD. It offers a
 * filtered list, hospital details for a tenant, a paged listing and a batch insert.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionListDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionPageDto;
import com.eltavel.outpatient.api.model.infusionOfFluids.OutInfusionOfFluidsEntity;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetHospitalInfoVo;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfusionPageVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutInfusionOfFluidsMapper extends BaseMapper<OutInfusionOfFluidsEntity> {

    /**
     * The filter comes from GetInfusionListDto, bound as dto, so the XML reads its fields through
     * that prefix.
     */
    List<OutInfusionOfFluidsEntity> selectListByOutpatientNo(@Param("dto") GetInfusionListDto dto);

    /**
     * Only tenantId is passed, so the hospital details returned are those of the tenant.
     */
    GetHospitalInfoVo selectHosptialById(@Param("tenantId") Integer tenantId);

    /**
     * Page is the first, unannotated argument so the MyBatis-Plus pagination plugin can add limits
     * and a total count. The filters come from dto.
     */
    List<GetInfusionPageVo> selectPageList(Page<GetInfusionPageVo> page, @Param("dto") GetInfusionPageDto dto);

    /**
     * Inserts all given entities in one call, bound as list for the mapper XML.
     */
    int insertList(@Param("list") List<OutInfusionOfFluidsEntity> list);
}
