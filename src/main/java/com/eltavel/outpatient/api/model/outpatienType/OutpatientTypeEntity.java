/*
 * Maps out_outpatient_type, a per-tenant list of outpatient categories whose outpatientType values
 * match AdmissionEntity.outpatientType. Each category has a registration fee as BigDecimal and
 * that fee's insurance catalogue code.
 */
package com.eltavel.outpatient.api.model.outpatienType;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 门诊类别（含挂号费）
 */
@Data
@TableName("out_outpatient_type")
public class OutpatientTypeEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 门诊类别值（挂号记录的门诊类型）
     */
    private String outpatientType;

    /**
     * 门诊类别名称
     */
    private String outpatientTypeName;

    /**
     * 挂号费
     */
    private BigDecimal regFee;

    /**
     * 挂号费的医保目录编码
     */
    private String regItemHsCode;
}
