/*
 * Adds one list query, queryRequired, to the BaseMapper CRUD for OutEtubePatientDossierEntity.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.OutEtubePatientDossierEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutEtubePatientDossierMapper extends BaseMapper<OutEtubePatientDossierEntity> {

    /**
     * The entity itself is the filter, bound as dto, so the mapper XML reads its fields through
     * that prefix.
     */
    List<OutEtubePatientDossierEntity> queryRequired(@Param("dto") OutEtubePatientDossierEntity dto);
}
