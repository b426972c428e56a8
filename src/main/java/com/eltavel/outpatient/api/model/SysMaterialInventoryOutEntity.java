/*
 * Carries only the String id of a material outbound order and has no table mapping.
 */
package com.eltavel.outpatient.api.model;

import lombok.Data;

/**
 * 物资出库单（系统服务返回）
 */
@Data
public class SysMaterialInventoryOutEntity {

    private String id;
}
