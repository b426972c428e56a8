package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.web.service.SelfHelpService;
import org.springframework.stereotype.Service;

/**
 * 自助服务
 */
@Service
public class SelfHelpServiceImpl implements SelfHelpService {
}
