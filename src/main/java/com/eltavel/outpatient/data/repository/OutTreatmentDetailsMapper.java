package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;

public interface OutTreatmentDetailsMapper extends BaseMapper<OutTreatmentDetails> {
}
