/*
 * Provides MyBatis-Plus BaseMapper CRUD for OutEtubePatientInfoEntity, with no queries of its own.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.OutEtubePatientInfoEntity;

public interface OutEtubePatientInfoMapper extends BaseMapper<OutEtubePatientInfoEntity> {
}
