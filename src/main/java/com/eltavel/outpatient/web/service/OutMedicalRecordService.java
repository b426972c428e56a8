/*
 * Declares the outpatient medical record service contract. It covers visit information, the
 * outpatient medical record, diagnosis and treatment history, historical diagnoses, disease course
 * records, print data and record generation. Four lookups take OutpatientInfomationDto as input,
 * so one such DTO can drive the information, record, visit and print queries alike. The
 * information update returns the same view type as its matching query.
 */
package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.medicalRecord.AddDiseaseCourseRecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.CheckDrugTypeDto;
import com.eltavel.outpatient.api.dto.medicalRecord.GenerateMedicalRecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.InvalidCourseOfIllnessDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryDiseaseCourserecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryPatientHealthRecordDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryPatientMedicalDto;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateOutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateOutpatientMedicalRecords;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateSourceHospitalDto;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.medicalRecord.CheckDrugTypeVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiagnosisRecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiseaseCourserecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryHistoricalDiagnosisVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientInfomationVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientMedicalRecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientPrintingDataVo;
import com.eltavel.outpatient.api.vo.prescription.QueryVisitInformationVo;

import java.util.List;

/**
 * Most methods wrap their result in ResponseData. The medical record update and record generation
 * use it raw, with no declared payload type. Only the first two methods return bare values or
 * nothing.
 */
public interface OutMedicalRecordService {
    /**
     * Returns nothing, so a failed update can reach the caller only as an exception.
     */
    void updateSourceHospital(UpdateSourceHospitalDto dto);


    /**
     * Hands back the view object unwrapped, unlike the ResponseData methods below.
     */
    CheckDrugTypeVo checkDrugType(CheckDrugTypeDto dto);

    /**
     * 查询就诊信息
     */
    ResponseData<QueryOutpatientInfomationVo> queryOutpatientInformation(OutpatientInfomationDto dto);
    /**
     * 修改就诊信息
     */
    ResponseData<QueryOutpatientInfomationVo> updateOutpatientInformation(UpdateOutpatientInfomationDto dto);

    /**
     * 查询门诊病历
     */
    ResponseData<QueryOutpatientMedicalRecordsVo> queryOutpatientMedicalRecords(OutpatientInfomationDto dto);


    /**
     * 修改门诊病历
     */
    ResponseData updateOutpatientMedicalRecords(UpdateOutpatientMedicalRecords dto);


    /**
     * 查询诊疗记录
     */
    ResponseData<QueryDiagnosisRecordsVo> queryDiagnosisTreatmentRecords(QueryPatientMedicalDto dto);


    /**
     * 查询历史诊断
     */
    ResponseData<List<QueryHistoricalDiagnosisVo>> queryHistoricalDiagnosis(QueryPatientHealthRecordDto dto);

    /**
     * 查询病程记录
     */
    ResponseData<List<QueryDiseaseCourserecordsVo>> queryDiseaseCourserecords(QueryDiseaseCourserecordsDto dto);

    /**
     * 开始问诊或添加病程记录
     */
    ResponseData<String> addDiseaseCourseRecords(AddDiseaseCourseRecordsDto dto);

    /**
     * 病程记录作废
     */
    ResponseData<Boolean> invalidCourseOfIllness(InvalidCourseOfIllnessDto dto);

    /**
     * 查询就诊信息
     */
    ResponseData<QueryVisitInformationVo> queryVisitInformation(OutpatientInfomationDto dto);

    /**
     * 就诊信息打印
     */
    ResponseData<QueryOutpatientPrintingDataVo> queryOutpatientPrintingData(OutpatientInfomationDto dto);

    /**
     * 生成病历
     */
    ResponseData generateMedicalRecord(GenerateMedicalRecordsDto dto);
}
