package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.web.service.OutpatientTypeService;
import org.springframework.stereotype.Service;

/**
 * 门诊类别
 */
@Service
public class OutpatientTypeServiceImpl implements OutpatientTypeService {
}
