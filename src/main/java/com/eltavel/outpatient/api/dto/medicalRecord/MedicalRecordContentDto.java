package com.eltavel.outpatient.api.dto.medicalRecord;

import java.util.List;

import lombok.Data;

/**
 * 门诊病历内容（病历的修改参数与查询结果共用）
 */
@Data
public class MedicalRecordContentDto {
    /**
     * 主诉
     */
    private String chiefComplaint;

    /**
     * 现病史
     */
    private String presentMedicalHistory;

    /**
     * 体格检查
     */
    private String physicalExam;

    /**
     * 辅助检查
     */
    private String auxiliaryInspection;

    /**
     * 处理意见
     */
    private String handleOpinion;

    /**
     * 既往史
     */
    private String medicalHistory;

    /**
     * 过敏史
     */
    private String allergyHistoryText;

    /**
     * 疾病史
     */
    private List<Out_PastHistoryDto> diseaseHistory;

    /**
     * 手术史
     */
    private List<Out_PastHistoryDto> surgicalHistory;

    /**
     * 过敏史明细
     */
    private List<Out_AllergyHistoryDto> allergyHistory;

    /**
     * 家族史
     */
    private List<Out_FamilyHistoryDto> familyHistory;

    /**
     * 吸烟史
     */
    private Out_PersonalHistoryDto smokingHistory;

    /**
     * 饮酒史
     */
    private Out_PersonalHistoryDto drinkingHistroy;

    /**
     * 处方来源医院
     */
    private String sourceHospital;

    /**
     * 处方来源医生
     */
    private String sourceDoctor;

    /**
     * 诊断
     */
    private List<Out_DiagnosisDto> diagnosis;

    /**
     * 医保诊断
     */
    private List<Out_DiagnosisDto> hsDiagnosis;

    /**
     * 门特病诊断
     */
    private List<Out_DiagnosisDto> cdDiagnosis;
}
