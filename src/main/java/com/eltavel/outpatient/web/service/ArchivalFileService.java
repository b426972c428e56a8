package com.eltavel.outpatient.web.service;

/**
 * 归档文件
 */
public interface ArchivalFileService {
}
