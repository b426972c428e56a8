package com.eltavel.outpatient.web.service;

/**
 * 门诊发票
 */
public interface OutInvoiceService {
}
