package com.eltavel.outpatient.api.vo.medicalRecord;

import java.util.Date;

import lombok.Data;

/**
 * 一次就诊的诊疗记录
 */
@Data
public class QueryDiagnosisTreatmentRecordsVo {
    /**
     * 门诊号
     */
    private String outpatientNo;

    /**
     * 挂号时间
     */
    private Date regTime;

    /**
     * 就诊科室
     */
    private String deptName;

    /**
     * 就诊医生
     */
    private String doctorName;

    /**
     * 就诊来源
     */
    private String source;

    /**
     * 主诉
     */
    private String chiefComplaint;

    /**
     * 诊断（多个以逗号分隔）
     */
    private String diagnosis;
}
