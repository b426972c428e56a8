package com.eltavel.outpatient.web.service;

/**
 * 门诊支付单
 */
public interface OutOrderPaymentService {
}
