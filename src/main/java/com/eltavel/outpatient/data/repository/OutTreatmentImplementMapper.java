/*
 * Provides BaseMapper CRUD for OutTreatmentImplement rows, with no queries of its own.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentImplement;

public interface OutTreatmentImplementMapper extends BaseMapper<OutTreatmentImplement> {
}
