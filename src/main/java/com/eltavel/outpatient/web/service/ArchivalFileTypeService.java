package com.eltavel.outpatient.web.service;

/**
 * 归档文件类型
 */
public interface ArchivalFileTypeService {
}
