package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 移动支付费用明细（医保平台）
 */
@Data
public class MoveUploadInfoFeedetailListRequest {

    /**
     * 费用明细流水号
     */
    private String feedetlSn;

    /**
     * 收费批次号
     */
    private String chrgBchno;

    /**
     * 人员编号
     */
    private String psnNo;

    /**
     * 医疗类别
     */
    private String medType;

    /**
     * 外购处方标志
     */
    private String rxCircFlag;

    /**
     * 病种编码
     */
    private String diseCodg;

    /**
     * 费用发生时间
     */
    private String feeOcurTime;

    /**
     * 医疗目录编码
     */
    private String medListCodg;

    /**
     * 医药机构目录编码
     */
    private String medinsListCodg;

    /**
     * 医疗目录名称
     */
    private String medListName;

    /**
     * 医疗目录规格
     */
    private String medListSpc;

    /**
     * 明细项目费用总额
     */
    private String detItemFeeSumamt;

    /**
     * 数量
     */
    private String cnt;

    /**
     * 单价
     */
    private String pric;

    /**
     * 开单科室编码
     */
    private String bilgDeptCodg;

    /**
     * 开单科室名称
     */
    private String bilgDeptName;

    /**
     * 开单医生编码
     */
    private String bilgDrCodg;

    /**
     * 开单医生姓名
     */
    private String bilgDrName;

    /**
     * 受单科室编码
     */
    private String acordDeptCodg;

    /**
     * 受单科室名称
     */
    private String acordDeptName;

    /**
     * 受单医生编码
     */
    private String ordersDrCode;

    /**
     * 受单医生姓名
     */
    private String ordersDrName;

    /**
     * 医院审批标志：2 为不予报销（自费）
     */
    private String hospApprFlag;
}
