/*
 * Carries what an outflow prescription upload or revocation needs: the prescription, the pharmacy
 * shop and druggist, diagnoses, the insured person's and the visit's identifiers, a start time,
 * the settlement type and two signature image addresses. Several diagnoses share one field for
 * codes and one for names.
 */
package com.eltavel.outpatient.api.dto.hsPrescriptionUpload;

import lombok.Data;

/**
 * 外流处方上传/撤销入参
 */
@Data
public class HsPrescriptionUploadDto {

    /**
     * Tenant scope and the only numeric field; every other field, including begntime and
     * hiFeesetlType, is a String.
     */
    private Integer tenantId;

    /**
     * 门诊号（有值时取该门诊最新的正常处方）
     */
    private String outpatientNo;

    /**
     * 处方单号
     */
    private String prescriptionNo;

    /**
     * 医保处方编号（撤销时传院内处方单号）
     */
    private String hiRxno;

    /**
     * 来源类型：2 药店购药（须传门店、药商）
     */
    private String sourceTypes;

    /**
     * 门店编码
     */
    private String patientsShopNumber;

    /**
     * 门店名称
     */
    private String patientsShopName;

    /**
     * 药商编码
     */
    private String druggistCode;

    /**
     * 药商名称
     */
    private String druggistName;

    /**
     * 诊断编码，多个逗号分隔
     */
    private String diagCode;

    /**
     * 诊断名称，多个逗号分隔
     */
    private String diagName;

    /**
     * 医疗类别
     */
    private String medType;

    /**
     * 签到编号
     */
    private String signNo;

    /**
     * 人员编号
     */
    private String psnNo;

    /**
     * 人员证件类型
     */
    private String psnCertType;

    /**
     * 证件号码
     */
    private String certno;

    /**
     * 参保地医保区划
     */
    private String insuplcAdmdvs;

    /**
     * 就诊ID
     */
    private String mdtrtId;

    /**
     * 就诊凭证编号
     */
    private String mdtrtCertNo;

    /**
     * 就诊凭证类型
     */
    private String mdtrtCertType;

    /**
     * 开始时间（yyyy-MM-dd HH:mm:ss）
     */
    private String begntime;

    /**
     * 医保费用结算类型：0 非医疗保险结算 1 本地医疗保险结算 2 异地医疗保险结算
     */
    private String hiFeesetlType;

    /**
     * 医保费用结算类型名称
     */
    private String hiFeesetlName;

    /**
     * 审方药师签名地址
     */
    private String shenFangSignUrl;

    /**
     * 开方医生签名地址
     */
    private String kaiFangSignUrl;
}
