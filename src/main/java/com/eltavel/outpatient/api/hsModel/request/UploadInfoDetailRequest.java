package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 门诊费用明细（医保平台）
 */
@Data
public class UploadInfoDetailRequest {

    /**
     * 费用明细流水号
     */
    private String feedetl_sn;

    /**
     * 收费批次号
     */
    private String chrg_bchno;

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 处方号
     */
    private String rxno;

    /**
     * 外购处方标志
     */
    private String rx_circ_flag;

    /**
     * 病种编码
     */
    private String dise_codg;

    /**
     * 费用发生时间
     */
    private String fee_ocur_time;

    /**
     * 医疗目录编码
     */
    private String med_list_codg;

    /**
     * 医药机构目录编码
     */
    private String medins_list_codg;

    /**
     * 明细项目费用总额
     */
    private String det_item_fee_sumamt;

    /**
     * 数量
     */
    private String cnt;

    /**
     * 单价
     */
    private String pric;

    /**
     * 周期天数
     */
    private String prd_days;

    /**
     * 开单科室编码
     */
    private String bilg_dept_codg;

    /**
     * 开单科室名称
     */
    private String bilg_dept_name;

    /**
     * 开单医生编码
     */
    private String bilg_dr_codg;

    /**
     * 开单医生姓名
     */
    private String bilg_dr_name;

    /**
     * 受单科室编码
     */
    private String acord_dept_codg;

    /**
     * 医院审批标志：2 为不予报销（自费）
     */
    private String hosp_appr_flag;
}
