/*
 * Bean for one course-of-illness entry, with accessors generated by Lombok.
 */
package com.eltavel.outpatient.api.vo.medicalRecord;

import java.util.Date;

import lombok.Data;

/**
 * 病程记录
 */
@Data
public class QueryDiseaseCourserecordsVo {
    /**
     * The recordType below is a String even though its documented values are numbers 1 to 4, so
     * comparisons must use text such as "1".
     */
    private Integer id;

    /**
     * 记录方式：1、电话，2、短信，3、微信，4、其他
     */
    private String recordType;

    /**
     * 病程内容
     */
    private String presentMedicalHistory;

    /**
     * 处方来源医院
     */
    private String sourceHospital;

    /**
     * 记录人
     */
    private String createName;

    /**
     * 记录时间
     */
    private Date time;
}
