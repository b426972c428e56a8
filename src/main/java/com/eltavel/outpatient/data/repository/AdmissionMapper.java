package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfsuionVo;

import org.apache.ibatis.annotations.Param;

public interface AdmissionMapper extends BaseMapper<AdmissionEntity> {

    GetInfsuionVo selectByOutpatientNo(@Param("tenantId") Integer tenantId, @Param("outpatientNo") String outpatientNo);

    AdmissionEntity queryAdmissionByOutpatientNoOne(@Param("outpatientNo") String outpatientNo, @Param("tenantId") Integer tenantId);
}
