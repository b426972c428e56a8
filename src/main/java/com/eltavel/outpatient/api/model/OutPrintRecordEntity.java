/*
 * Maps out_print_record, a summary row per user and outpatient number that keeps the latest print
 * time as formatted text and a running print count.
 */
package com.eltavel.outpatient.api.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 面单打印记录（每个用户每个门诊号一条）
 */
@Data
@TableName("out_print_record")
public class OutPrintRecordEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer userId;

    private String outpatientNo;

    /**
     * 最后打印时间（yyyy-MM-dd HH:mm:ss）
     */
    private String printTime;

    private Integer printCount;
}
