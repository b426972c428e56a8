/*
 * Maps out_item_material_relation rows that tie an outpatient number to a material outbound-order
 * id, kept as a String like SysMaterialInventoryOutEntity.id.
 */
package com.eltavel.outpatient.api.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 门诊号与物资出库单的关联
 */
@Data
@TableName("out_item_material_relation")
public class OutItemMaterialRelationEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String outpatientNo;

    /**
     * 物资出库单ID（系统服务）
     */
    private String inventoryId;
}
