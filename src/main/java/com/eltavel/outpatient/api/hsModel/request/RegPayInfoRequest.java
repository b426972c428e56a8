package com.eltavel.outpatient.api.hsModel.request;

import java.util.List;

import lombok.Data;

/**
 * 门诊挂号、明细上传及预结算入参（医保平台）
 */
@Data
public class RegPayInfoRequest {

    /**
     * 险种类型
     */
    private String insutype;

    /**
     * 卡识别码
     */
    private String card_sn;

    /**
     * 个人结算方式
     */
    private String psn_setlway;

    /**
     * 个人账户使用标志
     */
    private String acct_used_flag;

    /**
     * 参保地医保区划
     */
    private String insuplc_admdvs;

    /**
     * 签到编号
     */
    private String sign_no;

    /**
     * 机构ID
     */
    private Integer tenantId;

    /**
     * 挂号信息
     */
    private RegistrationRequest registrationRequest;

    /**
     * 就诊信息
     */
    private MdtrtinfoRequest mdtrtinfo;

    /**
     * 诊断信息
     */
    private List<DiseinfoRequest> diseinfo;

    /**
     * 费用明细
     */
    private List<UploadInfoDetailRequest> uploadInfoDetailRequest;
}
