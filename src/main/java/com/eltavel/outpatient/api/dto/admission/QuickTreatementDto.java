/*
 * Collects everything a registration or quick-visit request needs: the operator, patient identity
 * and insurance card details, department and doctor, visit categories, source, reservation and
 * print choice. Display names travel beside their IDs, such as deptName with deptId and doctorName
 * with doctorId. Sex is a String code.
 */
package com.eltavel.outpatient.api.dto.admission;

import lombok.Data;

/**
 * 挂号登记 / 快速接诊入参
 */
@Data
public class QuickTreatementDto {

    private Integer tenantId;

    /**
     * The person performing the registration, separate from the treating doctor in doctorId.
     */
    private Integer operatorId;

    private String operatorName;

    /**
     * 患者姓名
     */
    private String name;

    /**
     * 性别编码：1、男，2、女
     */
    private String sex;

    /**
     * Age travels separately from birthday, and nothing in this class keeps the two consistent.
     */
    private Integer age;

    /**
     * 出生日期 yyyy-MM-dd
     */
    private String birthday;

    private String phone;

    /**
     * 证件类型
     */
    private String cardType;

    /**
     * 证件号码
     */
    private String cardNo;

    /**
     * 社保卡识别码
     */
    private String cardSn;

    /**
     * 社保卡号
     */
    private String socialCardNo;

    /**
     * 社保卡信息
     */
    private String socialCardInfo;

    /**
     * 慢特病编码
     */
    private String chronicDiseaseCode;

    /**
     * 慢特病
     */
    private String chronicDisease;

    /**
     * 患者备注
     */
    private String patientRemark;

    private Integer deptId;

    private String deptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * Hospital given only as a name; there is no matching ID field.
     */
    private String hospitalName;

    /**
     * 医疗类别（结算方式）
     */
    private String medicalType;

    /**
     * 医保门诊类别
     */
    private String medicalOutpatientType;

    /**
     * 门诊类别
     */
    private String outpatientType;

    /**
     * 门诊类别名称
     */
    private String outpatientTypeName;

    /**
     * 挂号来源：1、线上，2、线下，3、互联网医院，4、公众号
     */
    private String source;

    /**
     * 预约ID
     */
    private Integer reservationId;

    /**
     * 挂号时医生的候诊人数
     */
    private Integer readyVisitCount;

    /**
     * 是否打印挂号单
     */
    private String isPrintReg;

    /**
     * 挂号备注
     */
    private String remark;
}
