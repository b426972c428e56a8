/*
 * Gives basic MyBatis-Plus CRUD for GytPatientNarrativeEntity rows through BaseMapper, with no
 * queries of its own.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.netHospital.GytPatientNarrativeEntity;

public interface GytPatientNarrativeMapper extends BaseMapper<GytPatientNarrativeEntity> {
}
