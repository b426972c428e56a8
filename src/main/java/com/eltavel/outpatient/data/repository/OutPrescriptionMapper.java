package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;

public interface OutPrescriptionMapper extends BaseMapper<OutPrescription> {
}
