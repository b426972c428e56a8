package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 门诊结算撤销（2208）及预结算撤销入参（医保平台）
 */
@Data
public class RefundRequest {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 就诊ID
     */
    private String mdtrt_id;

    /**
     * 结算ID
     */
    private String setl_id;

    /**
     * 收费批次号
     */
    private String chrg_bchno;

    /**
     * 住院/门诊号
     */
    private String ipt_otp_no;

    /**
     * 参保地医保区划
     */
    private String insuplc_admdvs;

    /**
     * 经办人类别
     */
    private String opter_type;

    /**
     * 经办人
     */
    private String opter;

    /**
     * 经办人姓名
     */
    private String opter_name;

    /**
     * 签到编号
     */
    private String sign_no;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
