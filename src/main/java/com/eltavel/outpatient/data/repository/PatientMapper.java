/*
 * Reads patients beyond BaseMapper CRUD: by ID, by card number within a tenant, and the next
 * medical record serial for a tenant.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.patient.PatientEntity;

import org.apache.ibatis.annotations.Param;

public interface PatientMapper extends BaseMapper<PatientEntity> {

    PatientEntity queryById(@Param("id") Integer id);

    /**
     * Both card number and tenant are passed, so a card number is resolved only inside the given
     * tenant.
     */
    PatientEntity queryPatientByCardNoAndTenantId(@Param("cardNo") String cardNo, @Param("tenantId") Integer tenantId);

    /**
     * 租户下一个病历号流水号：病历号为 yyMMdd + (租户ID + 1000000 + 流水号)，取已有最大流水号加 1，没有时为空
     */
    String queryMaxMedicalNo(@Param("tenantId") Integer tenantId);
}
