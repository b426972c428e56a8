package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.web.service.OutDoctorTypeService;
import org.springframework.stereotype.Service;

/**
 * 医生门诊类别
 */
@Service
public class OutDoctorTypeServiceImpl implements OutDoctorTypeService {
}
