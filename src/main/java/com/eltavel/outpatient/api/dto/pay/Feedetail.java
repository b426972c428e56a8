package com.eltavel.outpatient.api.dto.pay;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 自费病人费用明细（4201）
 */
@Data
public class Feedetail {

    /**
     * 人员姓名
     */
    private String psn_name;

    /**
     * 人员证件类型
     */
    private String psn_cert_type;

    /**
     * 证件号码
     */
    private String certno;

    /**
     * 住院/门诊号
     */
    private String ipt_otp_no;

    /**
     * 就医流水号
     */
    private String mdtrt_sn;

    /**
     * 医疗类别
     */
    private String med_type;

    /**
     * 收费批次号
     */
    private String chrg_bchno;

    /**
     * 费用明细流水号
     */
    private String feedetl_sn;

    /**
     * 费用发生时间
     */
    private String fee_ocur_time;

    /**
     * 医疗收费项目类别
     */
    private String med_chrgitm_type;

    /**
     * 医疗目录编码
     */
    private String med_list_codg;

    /**
     * 医药机构目录编码
     */
    private String medins_list_codg;

    /**
     * 医药机构目录名称
     */
    private String medins_list_name;

    /**
     * 商品名
     */
    private String prodname;

    /**
     * 中药使用方式
     */
    private String tcmdrug_used_way;

    /**
     * 数量
     */
    private BigDecimal cnt;

    /**
     * 单价
     */
    private BigDecimal pric;

    /**
     * 明细项目费用总额
     */
    private BigDecimal det_item_fee_sumamt;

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
     * 受单科室名称
     */
    private String acord_dept_name;

    /**
     * 受单医生编码
     */
    private String orders_dr_code;

    /**
     * 受单医生姓名
     */
    private String orders_dr_name;

    /**
     * 出院带药标志
     */
    private String dscg_tkdrug_flag;

    /**
     * 外检标志
     */
    private String etip_flag;
}
