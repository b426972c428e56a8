package com.eltavel.outpatient.api.hsModel.request;

import java.util.List;

import lombok.Data;

/**
 * 移动支付费用明细上传（创建订单）入参（医保平台）
 */
@Data
public class RegMovePayInfoRequest {

    /**
     * 支付单号
     */
    private String payOrderNo;

    /**
     * 收费批次号
     */
    private String chrgBchno;

    /**
     * 支付授权码
     */
    private String payAuthNo;

    /**
     * 个人账户使用标志
     */
    private String acctUsedFlag;

    /**
     * 参保地医保区划
     */
    private String insuplc_admdvs;

    /**
     * 挂号信息
     */
    private RegistrationRequest registrationRequest;

    /**
     * 就诊信息
     */
    private MoveMdtrtinfoRequest mdtrtinfo;

    /**
     * 诊断信息
     */
    private List<MoveUploadInfoDiseinfoListRequest> diseinfoList;

    /**
     * 费用明细
     */
    private List<MoveUploadInfoFeedetailListRequest> feedetailList;
}
