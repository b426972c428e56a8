package com.eltavel.outpatient.api.model.hsPrescriptionUpload;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 外流处方上传（处方流转平台 /receiverPr/prData 的 data）
 */
@Data
public class HsPrescriptionUploadEntity {

    /**
     * 院内处方编号
     */
    private String hospRxno;

    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 就诊凭证编号（身份证号）
     */
    private String mdtrtCertNo;

    /**
     * 开方医生ID
     */
    private Integer docId;

    /**
     * 就诊时间
     */
    private Date visitTime;

    /**
     * 诊断编码，多个逗号分隔
     */
    private String diagCode;

    /**
     * 诊断名称，多个逗号分隔
     */
    private String diagName;

    /**
     * 处方总金额
     */
    private BigDecimal totalPrescriptionAmount;

    /**
     * 挂号时间
     */
    private String regTime;

    /**
     * 参保地编号
     */
    private String insuPlcNo;

    /**
     * 来源类型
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
    private String druggistcode;

    /**
     * 药商名称
     */
    private String druggistName;

    /**
     * 机构编码
     */
    private String orgCode;

    /**
     * 机构名称
     */
    private String orgName;

    /**
     * 药店编码
     */
    private String storeCode;

    /**
     * 医保费用结算类型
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

    /**
     * 审方药师编码
     */
    private String pharCode;

    /**
     * 审方药师姓名
     */
    private String pharName;

    /**
     * 审方药师科室编码
     */
    private String pharDeptCode;

    /**
     * 审方药师科室名称
     */
    private String pharDeptName;

    /**
     * 审方药师职称名称
     */
    private String pharProfttlName;

    /**
     * 审方药师职称编码
     */
    private String pharProfttlCodg;

    /**
     * 审方药师证件类型
     */
    private String pharCertType;

    /**
     * 审方药师证件号码
     */
    private String pharCertno;

    /**
     * 处方药品明细
     */
    private List<RxDrugDetailEntity> rxdrugdetail;

    /**
     * 就诊信息
     */
    private MdtrtInfoEntity mdtrtinfo;

    /**
     * 诊断信息
     */
    private List<DiseInfoEntity> diseinfo;
}
