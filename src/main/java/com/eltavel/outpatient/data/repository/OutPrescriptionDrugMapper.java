package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;

public interface OutPrescriptionDrugMapper extends BaseMapper<OutPrescriptionDrug> {
}
