package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.patient.PatientEntity;

import org.apache.ibatis.annotations.Param;

public interface PatientMapper extends BaseMapper<PatientEntity> {

    PatientEntity queryById(@Param("id") Integer id);
}
