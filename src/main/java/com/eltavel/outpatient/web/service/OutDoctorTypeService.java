package com.eltavel.outpatient.web.service;

/**
 * 医生门诊类别
 */
public interface OutDoctorTypeService {
}
