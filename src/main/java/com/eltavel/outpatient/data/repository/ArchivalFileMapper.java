package com.eltavel.outpatient.data.repository;

/**
 * 归档文件
 */
public interface ArchivalFileMapper {
}
