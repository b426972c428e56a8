/*
 * Maps out_icd_item rows, each pairing an ICD code with a medical-insurance diagnosis code and
 * name plus an integer status; MyBatis-Plus reads and writes it by table name.
 */
package com.eltavel.outpatient.api.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * ICD 诊断与医保疾病诊断对照
 */
@Data
@TableName("out_icd_item")
public class OutIcdItem {

    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * ICD 编码
     */
    private String icdCode;

    /**
     * 医保疾病诊断编码
     */
    private String medicalCode;

    /**
     * 医保疾病诊断名称
     */
    private String medicalName;

    /**
     * 状态：1 正常
     */
    private Integer status;
}
