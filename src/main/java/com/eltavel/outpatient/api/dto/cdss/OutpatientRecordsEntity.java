package com.eltavel.outpatient.api.dto.cdss;

import java.util.Date;

import lombok.Data;

/**
 * CDSS 门诊记录
 */
@Data
public class OutpatientRecordsEntity {

    /**
     * 记录ID
     */
    private String 记录ID;

    /**
     * 记录时间
     */
    private Date 记录时间;

    /**
     * 就诊时间
     */
    private String 就诊时间;

    /**
     * 是否复诊
     */
    private String 是否复诊;

    /**
     * 科室
     */
    private String 科室;

    /**
     * 主诉
     */
    private String 主诉;

    /**
     * 现病史
     */
    private String 现病史;

    /**
     * 既往史
     */
    private String 既往史;

    /**
     * 过敏史
     */
    private String 过敏史;

    /**
     * 体格检查
     */
    private String 体格检查;

    /**
     * 辅助检查
     */
    private String 辅助检查;
}
