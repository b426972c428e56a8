/*
 * Finds one outpatient type per tenant, on top of BaseMapper CRUD for OutpatientTypeEntity.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.outpatienType.OutpatientTypeEntity;

import org.apache.ibatis.annotations.Param;

public interface OutpatientTypeMapper extends BaseMapper<OutpatientTypeEntity> {

    /**
     * The type is matched as a String together with tenantId, so the same type value can resolve
     * differently per tenant.
     */
    OutpatientTypeEntity queryOutpatientTypeByType(@Param("outpatientType") String outpatientType, @Param("tenantId") Integer tenantId);
}
