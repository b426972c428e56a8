package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.web.service.OutOrderPaymentService;
import org.springframework.stereotype.Service;

/**
 * 门诊支付单
 */
@Service
public class OutOrderPaymentServiceImpl implements OutOrderPaymentService {
}
