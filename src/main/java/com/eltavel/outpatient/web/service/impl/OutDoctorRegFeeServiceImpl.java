package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.web.service.OutDoctorRegFeeService;
import org.springframework.stereotype.Service;

/**
 * 医生挂号费
 */
@Service
public class OutDoctorRegFeeServiceImpl implements OutDoctorRegFeeService {
}
