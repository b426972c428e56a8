package com.eltavel.outpatient.api.dto.pay;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 门诊挂号信息（4301）
 */
@Data
public class Rgstinfo {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 就诊ID
     */
    private String mdtrt_id;

    /**
     * 就医流水号
     */
    private String mdtrt_sn;

    /**
     * 挂号类型代码
     */
    private String rgst_type_code;

    /**
     * 挂号方式代码
     */
    private String rgst_way_code;

    /**
     * 挂号费
     */
    private BigDecimal rgst_serv_fee;

    /**
     * 挂号/退号时间
     */
    private String rgst_retnr_time;

    /**
     * 退号标志
     */
    private String retnr_flag;

    /**
     * 初诊标志
     */
    private String fstdiag_flag;

    /**
     * 就诊标志
     */
    private String mdtrt_flag;

    /**
     * 医疗费用支付方式代码
     */
    private String medfee_paymtd_code;

    /**
     * 有效标志
     */
    private String vali_flag;
}
