/*
 * Maps out_print_time_record, one row per print event with the user, outpatient number, terminal
 * IP and a time held as a formatted string rather than a Date.
 */
package com.eltavel.outpatient.api.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 面单每次打印的流水
 */
@Data
@TableName("out_print_time_record")
public class OutPrintTimeRecordEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer userId;

    private String outpatientNo;

    /**
     * 打印终端IP
     */
    private String ip;

    /**
     * 打印时间（yyyy-MM-dd HH:mm:ss）
     */
    private String printTime;
}
