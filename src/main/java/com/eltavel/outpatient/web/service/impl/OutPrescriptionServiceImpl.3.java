package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_AllergyHistoryDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.GenderEnum;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.enums.NarratorEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.RationalDrugUseEnum;
import com.eltavel.outpatient.api.enums.YesNoEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientMedicalRecordsVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.AdviceVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.CheckInputVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DiagnosisesVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DoctorVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.PatientVo;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.service.OutMedicalRecordService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.eltavel.outpatient.web.service.PatientService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OutPrescriptionServiceImpl  implements OutPrescriptionService {

    @Autowired
    private SysServiceFeign sysServiceFeign;
    @Autowired
    private PatientService patientService;
    @Autowired
    private OutMedicalRecordService outMedicalRecordService;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);



    /**
     * 根据入参构建门诊合理用药需要的处方信息
     * @param parameter 保存处方以药品参数
     */
    @Override
    public ResponseData<String> buildPrescriptionParameter(SavePrescriptionDto parameter,AdmissionEntity admissionEntity) {

        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(admissionEntity.getDoctorId());
        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        // 查询医生信息
        if (Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
        DoctorVo doctorVo = new DoctorVo();
        doctorVo.setPOSITION(sysDoctorIdVo.getDoctorTitle());
        doctorVo.setNAME(sysDoctorIdVo.getUserName());
        doctorVo.setUSER_ID(parameter.getOperatorId()+"");
        doctorVo.setDEPT_CODE(sysDoctorIdVo.getDepartmentId());
        doctorVo.setDEPT_NAME(sysDoctorIdVo.getDepartmentName());

        // 查询患者基本信息
        ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById(admissionEntity.getPatientId());
        if (Objects.isNull(patientEntityResponseData) || !patientEntityResponseData.isSuccess()) {
            return ResponseData.error("查询患者信息失败{}", JSONObject.toJSONString(patientEntityResponseData));
        }

        // 查询病历诊断信息
        OutpatientInfomationDto outpatientInfomationDto = new OutpatientInfomationDto();
        outpatientInfomationDto.setOutpatientNo(admissionEntity.getOutpatientNo());
        outpatientInfomationDto.setTenantId(parameter.getTenantId());
        ResponseData<QueryOutpatientMedicalRecordsVo> medicalRecordsVoResponseData = new ResponseData<>();
        try {
            medicalRecordsVoResponseData = outMedicalRecordService.queryOutpatientMedicalRecords(outpatientInfomationDto);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("病历查询异常:{}",e.getMessage());
            return ResponseData.error("病历查询失败{}",e.getMessage());

        }
        if (Objects.isNull(medicalRecordsVoResponseData) || !medicalRecordsVoResponseData.isSuccess()) {
            return ResponseData.error("查询病历诊断信息失败{}", JSONObject.toJSONString(medicalRecordsVoResponseData));
        }
        QueryOutpatientMedicalRecordsVo medicalRecordsVo = medicalRecordsVoResponseData.getData();
        if(Objects.isNull(medicalRecordsVo.getOutMedicalRecordId())){
            return ResponseData.error("请先开病历，再添加处方信息");
        }

        PatientEntity patientEntity = patientEntityResponseData.getData();
        List<Out_AllergyHistoryDto> allergyHistory = medicalRecordsVo.getAllergyHistory();
        String allergyHistoryStr = "";
        if(!CollectionUtils.isEmpty(allergyHistory)){
            allergyHistoryStr = allergyHistory.stream().map(Out_AllergyHistoryDto::getProjectName)
                    .distinct()
                    .collect(Collectors.joining(","));
        }

        PatientVo patientVo = new PatientVo();
        patientVo.setNAME(patientEntity.getName());
        patientVo.setID(patientEntity.getId()+"");
        patientVo.setGENDER(GenderEnum.getEnum(Integer.valueOf(patientEntity.getSex())).getDesc());
        patientVo.setBIRTH(patientEntity.getBirthday().replace("-", ""));
        patientVo.setHEIGHT(medicalRecordsVo.getHeight());
        patientVo.setWEIGHT(Objects.isNull(medicalRecordsVo.getWeight())? "":medicalRecordsVo.getWeight()+"");
        patientVo.setALERGY_DRUGS(allergyHistoryStr);
        patientVo.setPATIENT_PRES_ID(parameter.getPrescriptionNo());
        if(RationalDrugUseEnum.CHECK.getValue().equals(parameter.getTag()) && StringUtils.isEmpty(parameter.getPrescriptionNo())){
            patientVo.setPATIENT_PRES_ID(admissionEntity.getOutpatientNo());
        }
        patientVo.setIDENTITY_TYPE("");
        if(Objects.nonNull(medicalRecordsVo.getNarrator())){
            patientVo.setIDENTITY_TYPE(NarratorEnum.getEnum(medicalRecordsVo.getNarrator()).getDesc());
        }
        patientVo.setFEE_TYPE("自费");
        if(StringUtils.isNotEmpty(admissionEntity.getMedicalType())){
            patientVo.setFEE_TYPE(MedicalInsuranceTypeEnum.getEnum(new Integer(admissionEntity.getMedicalType())).getDesc());
        }
        patientVo.setDRUG_HISTORY(medicalRecordsVo.getPresentMedicalHistory());
        patientVo.setVISIT_ID(admissionEntity.getOutpatientNo());

        DiagnosisesVo diagnosisesVo = new DiagnosisesVo();
        diagnosisesVo.setDIAGNOSISES(medicalRecordsVo.getAllDiagnosisValue());

        List<SavePrescriptionDrugsDto> drugList = parameter.getDrugList();
        /** 构建医嘱*/
        List<AdviceVo> adviceVos = new ArrayList<>(drugList.size());
        Map<String, SysDictValueVo> sysDrugDoseFormMap = new HashMap<>();
        SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
        sysDictValueDTO.setType("we_dosage_form");
        sysDictValueDTO.setCurrent(1);
        sysDictValueDTO.setSize(-1);
        ResponseData<Page<SysDictValueVo>> sysDictValueVoResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, String.valueOf(parameter.getTenantId()));
        if (Objects.isNull(sysDictValueVoResponseData) || !sysDictValueVoResponseData.isSuccess()) {
            log.error("剂型查询返回异常，查询:{},返回:{}",JSON.toJSONString(sysDictValueDTO),JSON.toJSONString(sysDictValueVoResponseData));
            throw new RunDisplayException("药品剂型信息查询异常！");
        }
        List<SysDictValueVo> dictValueVoList =  sysDictValueVoResponseData.getData().getRecords();
        if (CollectionUtils.isEmpty(dictValueVoList)) {
            log.error("剂型查询信息返回异常，查询:{},返回:{}",JSON.toJSONString(sysDictValueDTO),JSON.toJSONString(dictValueVoList));
            throw new RunDisplayException("药品剂型信息查询缺失！");
        }
        sysDrugDoseFormMap = dictValueVoList.stream().collect(Collectors.toMap(SysDictValueVo::getValue, Function.identity()));
        AdviceVo adviceVo;
        SavePrescriptionDrugsDto savePrescriptionDrugsDto;
        int i = 1;
        for (int j = 0,m = drugList.size(); j < m; j++,i++) {
            savePrescriptionDrugsDto = drugList.get(j);
            adviceVo = new AdviceVo();
            adviceVo.setDRUG_LO_NAME(savePrescriptionDrugsDto.getDrugName());
            adviceVo.setDRUG_LO_ID(savePrescriptionDrugsDto.getInternalCode());
            adviceVo.setADMINISTRATION(savePrescriptionDrugsDto.getDrugUsage());
            adviceVo.setDOSAGE(savePrescriptionDrugsDto.getSingleDose()+"");
            adviceVo.setDOSAGE_UNIT(savePrescriptionDrugsDto.getDoseUnit()+"");
            adviceVo.setFREQ_COUNT(savePrescriptionDrugsDto.getFrequencyCode());
            adviceVo.setCOURSE(String.valueOf(savePrescriptionDrugsDto.getMedicationDays()));
            adviceVo.setPKG_UNIT(savePrescriptionDrugsDto.getQuantityUnit());
            adviceVo.setGROUP_ID(Objects.isNull(savePrescriptionDrugsDto.getGroupNo())?"":savePrescriptionDrugsDto.getGroupNo()+"");
            if(!PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(parameter.getPrescriptionType())){
                adviceVo.setFREQ_COUNT("每日"+parameter.getDailyFrequency()+"次");
                adviceVo.setADMINISTRATION(parameter.getUsageName());
                adviceVo.setCOURSE(parameter.getDosage()+"");
                adviceVo.setDOSAGE(savePrescriptionDrugsDto.getQuantity()+"");
                adviceVo.setDOSAGE_UNIT(savePrescriptionDrugsDto.getPackSmallUnitsLabel());
                adviceVo.setPKG_UNIT("剂");
                adviceVo.setGROUP_ID("1");
                adviceVo.setDRUG_REMARK(parameter.getMedicationTime());
            }
            adviceVo.setSTART_DAY(DateUtils.dateFormat(new Date(),"yyyyMMdd"));
            adviceVo.setDEPT_CODE(String.valueOf(admissionEntity.getDeptId()));
            adviceVo.setUSER_ID(doctorVo.getUSER_ID());
            adviceVo.setDOCTOR_NAME(doctorVo.getNAME());
            adviceVo.setTITLE(doctorVo.getPOSITION());
            adviceVo.setORDER_NO(String.valueOf(i));
            adviceVo.setORDER_SUB_NO(String.valueOf(i));
            adviceVo.setPRES_ID(patientVo.getPATIENT_PRES_ID());
            adviceVo.setPRES_DATE(DateUtils.dateFormat(new Date(),"yyyyMMdd"));
            adviceVo.setPRES_SEQ_ID(patientVo.getPATIENT_PRES_ID());
            adviceVo.setPKG_COUNT(savePrescriptionDrugsDto.getQuantity()+"");
            adviceVo.setBAK_02(YesNoEnum.NO.getName());
            SysDictValueVo sysDictValueVo = sysDrugDoseFormMap.get(savePrescriptionDrugsDto.getDosageForm());
            adviceVo.setBAK_03(Objects.nonNull(sysDictValueVo)?sysDictValueVo.getLabel():"");
            adviceVo.setBAK_04(savePrescriptionDrugsDto.getSpecification());
            adviceVo.setBAK_05(savePrescriptionDrugsDto.getManufacturer());
            adviceVo.setSKIN_TEST("否");
            if(!Objects.isNull(savePrescriptionDrugsDto.getIsSkinTest()) && YesNoEnum.YES.getValue() != savePrescriptionDrugsDto.getIsSkinTest().intValue()){
                adviceVo.setSKIN_TEST("是");
            }
            adviceVo.setSKIN_TEST_RESULT(savePrescriptionDrugsDto.getSkinTestResult());
            adviceVo.setDRUG_REMARK(savePrescriptionDrugsDto.getSpecialNotes());
            adviceVo.setPK_ORDER_NO(patientVo.getPATIENT_PRES_ID());
            adviceVos.add(adviceVo);
        }

        String presType = "0";
        if(!PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(parameter.getPrescriptionType())){
            presType = "1";
        }

        CheckInputVo checkInputVo = new CheckInputVo();
        checkInputVo.setTAG(parameter.getTag());
        checkInputVo.setINPATIENT(YesNoEnum.NO.getName());
        checkInputVo.setHOSPITAL_ID(String.valueOf(parameter.getTenantId()));
        checkInputVo.setBRANCH_ID(String.valueOf(parameter.getTenantId()));
        checkInputVo.setPRESC_SOURCE("3");
        checkInputVo.setPRESC_REMARK(parameter.getAdditionalNotes());
        checkInputVo.setPRESC_TYPE(presType);
        checkInputVo.setDoctor(doctorVo);
        checkInputVo.setPatient(patientVo);
        checkInputVo.setDiagnosis(diagnosisesVo);
        checkInputVo.setAdvices(adviceVos);
        String checkInputVoStr = JSON.toJSONString(checkInputVo);
        log.info("合理用药出参:{}",checkInputVoStr);
        return ResponseData.success(checkInputVoStr);
    }
}
