package com.eltavel.outpatient.web.service;

/**
 * 门诊类别
 */
public interface OutpatientTypeService {
}
