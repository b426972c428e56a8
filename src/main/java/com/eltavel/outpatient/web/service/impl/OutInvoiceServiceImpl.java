package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.web.service.OutInvoiceService;
import org.springframework.stereotype.Service;

/**
 * 门诊发票
 */
@Service
public class OutInvoiceServiceImpl implements OutInvoiceService {
}
