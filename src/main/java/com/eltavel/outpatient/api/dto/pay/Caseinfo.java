package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 门诊病历信息（4301）
 */
@Data
public class Caseinfo {

    /**
     * 就诊日期
     */
    private String mdtrt_date;

    /**
     * 主诉
     */
    private String chfcomp;

    /**
     * 过敏史
     */
    private String algs;

    /**
     * 处理意见
     */
    private String dspo_opnn;

    /**
     * 科室编码
     */
    private String dept_code;

    /**
     * 科室名称
     */
    private String dept_name;

    /**
     * 有效标志
     */
    private String vali_flag;
}
