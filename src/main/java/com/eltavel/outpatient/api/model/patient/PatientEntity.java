package com.eltavel.outpatient.api.model.patient;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecord;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 患者档案
 */
@Data
@TableName("out_patient")
public class PatientEntity {
    /**
     * The database generates this key; tenantId, not this id, keeps each tenant's patients apart.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 平台用户ID
     */
    private String userId;

    private String name;

    /**
     * 姓名拼音首字母
     */
    private String namePinyin;

    /**
     * 性别编码：1、男，2、女
     */
    private String sex;

    /**
     * age is stored beside birthday, and nothing here keeps the two consistent.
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
     * 病历号
     */
    private String medicalRecordNo;

    /**
     * 慢特病编码
     */
    private String chronicDiseaseCode;

    /**
     * 慢特病
     */
    private String chronicDisease;

    /**
     * 住址
     */
    private String address;

    /**
     * 联系地址（省市区）
     */
    private String contactsAddress;

    /**
     * 联系详细地址
     */
    private String contactsAddressDetail;

    /**
     * 配送路线
     */
    private String route;

    /**
     * 建档来源
     */
    private String source;

    private String remark;

    private Date createTime;

    private Date updateTime;

    /**
     * 消息来源标记
     */
    @TableField(exist = false)
    private String msg;

    /**
     * 就诊记录（推送患者档案用，下同）
     */
    @TableField(exist = false)
    private List<AdmissionEntity> admissionList;

    /**
     * 门诊病历
     */
    @TableField(exist = false)
    private List<OutMedicalRecord> medicalRecordList;

    /**
     * 病历诊断
     */
    @TableField(exist = false)
    private List<OutMedicalRecordDiagnosis> medicalRecordDiagnosisList;

    /**
     * 处方
     */
    @TableField(exist = false)
    private List<WesternMedicinePrescriptionsVo> prescriptionsList;

    /**
     * 治疗项目
     */
    @TableField(exist = false)
    private List<OutTreatmentItems> itemsList;

    /**
     * 治疗项目明细
     */
    @TableField(exist = false)
    private List<OutTreatmentDetails> treatmentDetailsList;

    /**
     * 支付单
     */
    @TableField(exist = false)
    private List<OutOrderPayment> paymentList;
}
