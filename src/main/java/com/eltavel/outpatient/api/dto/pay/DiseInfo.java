package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 门诊诊断信息（4301）
 */
@Data
public class DiseInfo {

    /**
     * 诊断代码
     */
    private String diag_code;

    /**
     * 诊断名称
     */
    private String diag_name;

    /**
     * 主诊断标志
     */
    private String maindiag_flag;

    /**
     * 中医诊断标志
     */
    private String tcm_diag_flag;

    /**
     * 中医病名代码
     */
    private String tcm_dise_code;

    /**
     * 中医病名名称
     */
    private String tcm_dise_name;

    /**
     * 有效标志
     */
    private String vali_flag;
}
