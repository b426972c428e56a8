/*
 * Collects everything printed on one treatment sheet. It holds the patient, the prescribing and
 * executing departments, the prescribing doctor, and the item with its unit, quantity and amounts.
 * It also carries the diagnosis and history, and the item's charge detail rows as
 * OutTreatmentDetails.
 */
package com.eltavel.outpatient.api.vo.treatment;

import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 治疗单打印模板数据
 */
@Data
public class PrintTemplateVo {

    private String treatmentNo;

    private String outpatientNo;

    private String patientName;

    private String patientSex;

    /**
     * 年龄，如 30岁
     */
    private String patientAge;

    /**
     * 诊疗种类
     */
    private Integer treatmentCategory;

    /**
     * 处方科室
     */
    private Integer deptId;

    private String deptName;

    /**
     * 签发时间
     */
    private Date issueTime;

    private Integer executeDeptId;

    private String executeDeptName;

    private String executeDeptPosition;

    private Integer prescribingDoctorId;

    private String prescribingDoctorName;

    private String projectName;

    private String unit;

    private Integer quantity;

    /**
     * Money is held as BigDecimal so amounts keep exact decimal places. This class stores unit
     * price and total as given and derives neither from quantity.
     */
    private BigDecimal unitPriceAmount;

    private BigDecimal totalAmount;

    /**
     * 采样标本
     */
    private String samplingSpecimens;

    private String diagnosis;

    /**
     * 现病史
     */
    private String presentMedicalHistory;

    /**
     * 收费明细
     */
    private List<OutTreatmentDetails> list;
}
