package com.eltavel.outpatient.web.service;

/**
 * 自助服务
 */
public interface SelfHelpService {
}
