package com.eltavel.outpatient.web.service;

/**
 * 医生挂号费
 */
public interface OutDoctorRegFeeService {
}
