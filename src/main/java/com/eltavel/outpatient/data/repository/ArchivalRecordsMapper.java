package com.eltavel.outpatient.data.repository;

/**
 * 归档记录
 */
public interface ArchivalRecordsMapper {
}
