/*
 * Holds one outpatient medical-record entry as a flat bean of patient, visit and clinical text
 * fields. Lombok's @Data generates accessors, equals and toString, and no field is validated or
 * defaulted, so any of them may be null.
 */
package com.eltavel.outpatient.api.vo.admission;

import lombok.Data;

/**
 * 门诊病历列表的一条（数据来源：HIS系统）
 */
@Data
public class OutVisitAllRecordVo {

    /**
     * 数据来源
     */
    private String dataSource;

    private String outpatientNo;

    private Integer patientId;

    private String patientName;

    private String patientSex;

    /**
     * Age is a plain integer, and no unit is stored with it.
     */
    private Integer patientAge;

    private String phone;

    private String cardNo;

    private String deptName;

    private String doctorName;

    /**
     * 就诊时间 yyyy-MM-dd HH:mm:ss
     */
    private String visitTime;

    /**
     * 主诉
     */
    private String chiefComplaint;

    /**
     * 现病史
     */
    private String presentMedicalHistory;

    /**
     * 诊断
     */
    private String diagNosis;

    /**
     * 处理意见（附处方与诊疗项目）
     */
    private String handleOpinion;
}
