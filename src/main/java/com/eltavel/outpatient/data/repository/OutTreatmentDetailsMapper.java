/*
 * Provides BaseMapper CRUD for treatment charge detail rows (OutTreatmentDetails) plus a list
 * insert.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;

import java.util.List;

public interface OutTreatmentDetailsMapper extends BaseMapper<OutTreatmentDetails> {

    int batchInsert(List<OutTreatmentDetails> list);
}
