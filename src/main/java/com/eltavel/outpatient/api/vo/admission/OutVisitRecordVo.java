/*
 * Represents one outpatient log line that pairs patient contact details with the visit's
 * department, doctor, diagnosis and narrator. The visit time is held as formatted text rather than
 * a date type, and all accessors come from Lombok's @Data.
 */
package com.eltavel.outpatient.api.vo.admission;

import lombok.Data;

/**
 * 门诊日志的一条
 */
@Data
public class OutVisitRecordVo {

    private String outpatientNo;

    /**
     * 就诊时间 yyyy-MM-dd HH:mm:ss
     */
    private String visitTime;

    private Integer patientId;

    private String patientName;

    private String patientSex;

    private Integer patientAge;

    private String cardNo;

    private String phone;

    private String address;

    private String deptName;

    private String doctorName;

    /**
     * 初复诊：初诊/复诊
     */
    private String firstVisitFlagLabel;

    /**
     * 诊断
     */
    private String diagNosis;

    /**
     * 病史陈述者
     */
    private String narratorName;
}
