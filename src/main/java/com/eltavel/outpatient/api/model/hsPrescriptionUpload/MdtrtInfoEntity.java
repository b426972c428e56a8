package com.eltavel.outpatient.api.model.hsPrescriptionUpload;

import lombok.Data;

/**
 * 外流处方上传-就诊信息
 */
@Data
public class MdtrtInfoEntity {

    /**
     * 就诊ID
     */
    private String mdtrtId;

    /**
     * 医疗类别
     */
    private String medType;

    /**
     * 就诊时间
     */
    private String mdtrtTime;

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
     * 主诊断编码
     */
    private String maindiagCode;

    /**
     * 主诊断名称
     */
    private String maindiagName;

    /**
     * 科别（医保科室代码）
     */
    private String caty;

    /**
     * 医生编码
     */
    private String drCode;

    /**
     * 就诊科室名称
     */
    private String drDeptName;

    /**
     * 就诊科室编码
     */
    private String drDeptCode;

    /**
     * 开方医生姓名
     */
    private String prscDrName;

    /**
     * 开方科室编码
     */
    private String prscDeptCode;

    /**
     * 医保费用结算类型
     */
    private String hiFeesetlType;

    /**
     * 医保费用结算类型名称
     */
    private String hiFeesetlName;
}
