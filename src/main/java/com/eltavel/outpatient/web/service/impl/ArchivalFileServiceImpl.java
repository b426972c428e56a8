package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.web.service.ArchivalFileService;
import org.springframework.stereotype.Service;

/**
 * 归档文件
 */
@Service
public class ArchivalFileServiceImpl implements ArchivalFileService {
}
