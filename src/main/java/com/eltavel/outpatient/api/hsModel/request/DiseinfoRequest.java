package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 门诊诊断信息（医保平台）
 */
@Data
public class DiseinfoRequest {

    /**
     * 诊断类别
     */
    private String diag_type;

    /**
     * 诊断排序号
     */
    private String diag_srt_no;

    /**
     * 诊断代码
     */
    private String diag_code;

    /**
     * 诊断名称
     */
    private String diag_name;

    /**
     * 诊断科室
     */
    private String diag_dept;

    /**
     * 诊断医生编码
     */
    private String dise_dor_no;

    /**
     * 诊断医生姓名
     */
    private String dise_dor_name;

    /**
     * 诊断时间
     */
    private String diag_time;

    /**
     * 有效标志
     */
    private String vali_flag;
}
