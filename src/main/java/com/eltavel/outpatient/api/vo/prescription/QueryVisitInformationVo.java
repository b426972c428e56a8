/*
 * Carries one visit's summary: outpatient number, patient, department and doctor, chief complaint,
 * record time and diagnoses, plus the gender code, age and phone. Lombok generates the accessors.
 */
package com.eltavel.outpatient.api.vo.prescription;

import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 就诊信息及诊断
 */
@Data
public class QueryVisitInformationVo {
    /**
     * 门诊号
     */
    private String outpatientNo;

    private String patientName;

    /**
     * 就诊科室
     */
    private String deptName;

    /**
     * 就诊医生
     */
    private String doctorName;

    /**
     * 主诉
     */
    private String chiefComplaint;

    /**
     * 病历时间
     */
    private Date cTime;

    /**
     * 诊断
     */
    private List<Out_DiagnosisDto> diagnosis;

    /**
     * 性别编码
     */
    private String gender;

    /**
     * Age and phone sit beside the gender code, and neither has a unit or format enforced here.
     */
    private Integer age;

    private String phone;
}
