package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 门诊挂号信息（医保平台）
 */
@Data
public class RegistrationRequest {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 人员姓名
     */
    private String psn_name;

    /**
     * 人员类别
     */
    private String psn_type;

    /**
     * 人员证件类型
     */
    private String psn_cert_type;

    /**
     * 证件号码
     */
    private String certno;

    /**
     * 卡识别码
     */
    private String card_sn;

    /**
     * 险种类型
     */
    private String insutype;

    /**
     * 参保地医保区划
     */
    private String insuplc_admdvs;

    /**
     * 就诊凭证类型
     */
    private String mdtrt_cert_type;

    /**
     * 就诊凭证编号
     */
    private String mdtrt_cert_no;

    /**
     * 住院/门诊号
     */
    private String ipt_otp_no;

    /**
     * 开始时间
     */
    private String begntime;

    /**
     * 医师编码
     */
    private String atddr_no;

    /**
     * 医师姓名
     */
    private String dr_name;

    /**
     * 科室编码
     */
    private String dept_code;

    /**
     * 科室名称
     */
    private String dept_name;

    /**
     * 科别
     */
    private String caty;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
