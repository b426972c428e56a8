/*
 * Serves outpatient medical records for a visit, keyed by outpatient number and tenant: it reads
 * and saves the record, manages disease-course entries, builds visit, print and diagnosis views,
 * checks prescribed drugs against a configured special-type list, and drafts a record from images
 * through the SDK service with CDSS suggestions attached. Most paths load the admission row first,
 * then the NORMAL record, then diagnoses through OutMedicalRecordDiagnosisService. Writes to a
 * record or its diagnoses also publish a JSON patient snapshot to the patient topic, and send
 * failures are only logged. queryOutpatientInformation inserts the record on first access, and
 * both update methods fail until that has happened.
 */
package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.cdss.EmrEntity;
import com.eltavel.outpatient.api.dto.cdss.OutpatientRecordsEntity;
import com.eltavel.outpatient.api.dto.cdss.PatientInformaEntity;
import com.eltavel.outpatient.api.dto.cdss.StaffInformaEntity;
import com.eltavel.outpatient.api.dto.cdss.Whole;
import com.eltavel.outpatient.api.dto.medicalRecord.AddDiseaseCourseRecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.CheckDrugTypeDto;
import com.eltavel.outpatient.api.dto.medicalRecord.ContentDto;
import com.eltavel.outpatient.api.dto.medicalRecord.GenerateMedicalRecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.InvalidCourseOfIllnessDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutPatientHealthRecordDto;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_AllergyHistoryDto;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_FamilyHistoryDto;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_PastHistoryDto;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_PersonalHistoryDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryDiseaseCourserecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryPatientHealthRecordDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryPatientMedicalDto;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateOutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateOutpatientMedicalRecords;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateSourceHospitalDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.enums.AdmissionSourceEnum;
import com.eltavel.outpatient.api.enums.AdmissionStatusEnum;
import com.eltavel.outpatient.api.enums.OutMedicalDiagnosisTypeEnum;
import com.eltavel.outpatient.api.enums.OutMedicalRecordTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.model.OutEtubePatientDossierEntity;
import com.eltavel.outpatient.api.model.OutEtubePatientInfoEntity;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecord;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.cdss.CDSSDiagnoseResponse;
import com.eltavel.outpatient.api.vo.medicalRecord.CheckDrugTypeVo;
import com.eltavel.outpatient.api.vo.medicalRecord.GetDrugTypeVo;
import com.eltavel.outpatient.api.vo.medicalRecord.GetSysParamVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiagnosisRecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiagnosisTotalsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiagnosisTreatmentRecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiseaseCourserecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryHistoricalDiagnosisVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientInfomationVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientMedicalRecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientPrintingDataVo;
import com.eltavel.outpatient.api.vo.prescription.QueryVisitInformationVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutEtubePatientDossierMapper;
import com.eltavel.outpatient.data.repository.OutEtubePatientInfoMapper;
import com.eltavel.outpatient.data.repository.OutMedicalRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.SdkServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.ExpertStudioService;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutMedicalRecordService;
import com.eltavel.outpatient.web.service.OutPatientHealthRecordService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring bean implementing OutMedicalRecordService. The producer arrives through the constructor
 * at the end of the class, and every other collaborator is field-injected.
 */
@Service
public class OutMedicalRecordServiceImpl implements OutMedicalRecordService {

    /**
     * Records the SDK and CDSS request and response payloads in generateMedicalRecord and
     * buildCdssInformation.
     */
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(OutMedicalRecordServiceImpl.class);

    /**
     * Passed to ExceptionUtils.createException, and used by the RocketMQ send callbacks to log
     * delivery results.
     */
    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);

    private static final String topic = "rocketMQ-out-doctor";

    /**
     * Topic for the patient-archive sync messages. Every send in this class uses it with tag TAG3
     * and a JSON array of PatientEntity as the body.
     */
    private static final String patientTopic = "rocketMQ-out-patientTopic";

    private static final String patientPaymentTopic = "rocketMQ-out-patientPaymentTopic";

    private static final String admissionTopic = "rocketMQ-out-admissionTopic";

    private static final String prescriptionDetailTopic = "rocketMQ-out-prescriptionDetailTopic";

    private static final String treatmentItemsTopic = "rocketMQ-out-treatmentItemsTopic";

    /**
     * Assigned once in the constructor and shared by the four places that publish patient-archive
     * messages.
     */
    private final RocketMQProducer rocketMQProducer;

    /**
     * Receives the patient dossier with updated height and weight from
     * updateOutpatientInformation.
     */
    @Autowired
    private ExpertStudioService expertStudioService;

    /**
     * Finds a patient's dossier rows by tenant and patient id through queryRequired.
     */
    @Autowired
    private OutEtubePatientDossierMapper outEtubePatientDossierMapper;

    /**
     * Checks whether the patient has an info row; a dossier update happens only when one exists.
     */
    @Resource
    private OutEtubePatientInfoMapper outEtubePatientInfoMapper;

    /**
     * Main table. It holds both full medical records and disease-course entries, which the type
     * column tells apart; most queries also filter on the status column.
     */
    @Autowired
    private OutMedicalRecordMapper outMedicalRecordMapper;

    /**
     * Admission rows. This class always looks them up by outpatient number alone, with no tenant
     * condition.
     */
    @Autowired
    private AdmissionMapper admissionMapper;

    /**
     * Receives a copy of each created or updated record through updatePatientHealthRecords.
     */
    @Autowired
    private OutPatientHealthRecordService outPatientHealthRecordService;

    /**
     * Reads diagnoses by tenant, patient and outpatient number, and stores the replacement list
     * built in updateMedicalRecordDiagnosis.
     */
    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;

    /**
     * Supplies the non-refunded western-medicine prescriptions for the print view.
     */
    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    /**
     * Patient master rows, used for chronic disease, disease-course identity, print data and CDSS
     * patient fields.
     */
    @Autowired
    private PatientMapper patientMapper;

    /**
     * Supplies the treatment items for the print view.
     */
    @Autowired
    private OutTreatmentItemsMapper outTreatmentItemsMapper;

    /**
     * Remote calls that turn attachment images into a draft record and return CDSS diagnosis
     * suggestions for it.
     */
    @Autowired
    private SdkServiceFeign sdkServiceFeign;

    /**
     * Remote lookup of a doctor by operator id, which fills the CDSS staff block.
     */
    @Autowired
    private SysServiceFeign sysServiceFeign;

    /**
     * Sets the source hospital on the records with the given outpatient number and stamps the
     * operator as updater. The placeholder values 其它 and 无 are refused, matching the rule
     * checkDrugType applies when special drugs are prescribed. Spring rolls back on
     * BusinessException as well as on its default unchecked exceptions.
     */
    @Transactional(rollbackFor = BusinessException.class)
    @Override
    public void updateSourceHospital(UpdateSourceHospitalDto dto) {
        String outpatientNo = dto.getOutpatientNo();
        String sourceHospital = dto.getSourceHospital();
        Integer tenantId = dto.getTenantId();
        Integer operatorId = dto.getOperatorId();
        String operatorName = dto.getOperatorName();

        // The check is an exact string match, so a null or empty hospital passes it and is written
        // as given.
        if ("其它".equals(sourceHospital) || "无".equals(sourceHospital)) {
            ExceptionUtils.createException(logger, true, "500", "编辑处方来源医院时，不可选择（其它）或（无）！");
        }

        // With a null tenantId the tenant condition is dropped, and the update matches the
        // outpatient number across every tenant.
        LambdaUpdateWrapper<OutMedicalRecord> updateWrapper = Wrappers.<OutMedicalRecord>lambdaUpdate();
        updateWrapper
                .eq(tenantId != null, OutMedicalRecord::getTenantId, tenantId)
                .eq(OutMedicalRecord::getOutpatientNo, outpatientNo)
                .set(OutMedicalRecord::getUpdateId, operatorId)
                .set(OutMedicalRecord::getUpdateName, operatorName)
                .set(OutMedicalRecord::getSourceHospital, sourceHospital);

        // Because the entity is null, only the three set() columns go into the SET clause. The
        // affected-row count is not checked, so an unknown outpatient number simply updates
        // nothing.
        outMedicalRecordMapper.update(null, updateWrapper);
    }

    /**
     * Decides whether a prescription needs a real source hospital. Drugs are loaded by id, and a
     * drug counts as special when its classificationId appears in the JSON list stored under the
     * tenant parameter check_drug_type. When at least one drug is special and the visit's record
     * has no usable hospital, flag is set and remark names those drugs. Otherwise the returned
     * CheckDrugTypeVo is left empty.
     */
    @Override
    public CheckDrugTypeVo checkDrugType(CheckDrugTypeDto dto) {
        Integer tenantId = dto.getTenantId();
        String outpatientNo = dto.getOutpatientNo();
        List<String> drugIds = dto.getDrugIds();
        List<GetDrugTypeVo> drugTypeList = outMedicalRecordMapper.selectDrugTypeByIds(tenantId, drugIds);
        // The problem is reported through ExceptionUtils when no id matches at all. Ids that have
        // no drug row otherwise just drop out of the list.
        if (drugTypeList.isEmpty()) {
            ExceptionUtils.createException(logger, true, "500", "检测药品处方时，根据药品编号集合没有查询到对应的药品信息！");
        }
        // The configuration is read per tenant under the fixed parameter name check_drug_type.
        GetSysParamVo param = outMedicalRecordMapper.selectParamByName(tenantId, "check_drug_type");
        if (param == null) {
            ExceptionUtils.createException(logger, true, "500", "检测药品处方时，没有查询到对应的参数配置！参数名：check_drug_type");
        }
        String paramValue = param.getParamValue();
        if (StrUtil.isEmpty(paramValue)) {
            ExceptionUtils.createException(logger, true, "500", "检测药品处方时，对应的参数配置中，参数值为空！参数名：check_drug_type");
        }
        Map<Integer, String> map = new LinkedHashMap<>();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // The parameter value must be a JSON array of objects with classificationId and
            // classificationName. For example, [{classificationId: 3, classificationName: N}]
            // becomes the map {3 = N}.
            List<Map<String, Object>> list = objectMapper.readValue(paramValue, new TypeReference<List<Map<String, Object>>>() {});

            // Collectors.toMap throws IllegalStateException on a repeated classificationId and
            // NullPointerException when classificationName is missing. A string id fails the
            // Integer cast. All three reach the catch below.
            map = list.stream()
                    .collect(Collectors.toMap(
                            item -> (Integer) item.get("classificationId"),
                            item -> (String) item.get("classificationName")
                    ));
        } catch (Exception e) {
            // Any parse or mapping failure is reported with the exception's own message instead of
            // a fixed text.
            ExceptionUtils.createException(logger, true, "500", e.getMessage());
        }
        StringBuilder drugInfoBuilder = new StringBuilder();

        for (GetDrugTypeVo vo : drugTypeList) {
            // Only the classificationId decides membership. An unconfigured class and a configured
            // entry with an empty name both give an empty string and are not treated as special.
            String typeName = map.getOrDefault(vo.getClassificationId(), "");
            if (StrUtil.isNotEmpty(typeName)) {
                // Example: drugs D1 in class 3 and D2 in class 5, with only class 3 configured,
                // build （D1）name1， and skip D2. Each entry ends in a full-width comma.
                drugInfoBuilder.append("（").append(vo.getDrugId()).append("）").append(vo.getDrugName()).append("，");
            }
        }
        String drugInfo = drugInfoBuilder.toString();
        CheckDrugTypeVo drugTypeVo = new CheckDrugTypeVo();
        // The record is looked up only when some drug is special, so a prescription with no
        // special drug never touches the record or its outpatient number.
        if (StrUtil.isNotEmpty(drugInfo)) {
            LambdaQueryWrapper<OutMedicalRecord> medicalRecordQueryWrapper = Wrappers.<OutMedicalRecord>lambdaQuery();
            medicalRecordQueryWrapper
                    .eq(tenantId != null, OutMedicalRecord::getTenantId, tenantId)
                    .eq(OutMedicalRecord::getOutpatientNo, outpatientNo);
            OutMedicalRecord medicalRecord = outMedicalRecordMapper.selectOne(medicalRecordQueryWrapper);
            if (medicalRecord == null) {
                ExceptionUtils.createException(logger, true, "500", "检测处方药品时，根据门诊号没有查询到对应的门诊病历！");
            }
            String sourceHospital = medicalRecord.getSourceHospital();
            // An empty value, 其它 and 无 all count as having no source hospital. These are the same
            // values updateSourceHospital refuses to store, so setting a real hospital there
            // clears this flag.
            if (StrUtil.isEmpty(sourceHospital) || "其它".equals(sourceHospital) || "无".equals(sourceHospital)) {
                drugTypeVo.setFlag(true);
                // The drug list already ends in a comma, so it runs straight into the instruction
                // that follows.
                drugInfo = "检测到存在特殊类型药品：" + drugInfo + "需要正确输入患者来源（医院）,不可选择（其它）或（无）！";

                drugTypeVo.setRemark(drugInfo);
            }
        }

        return drugTypeVo;
    }

    /**
     * Returns the header data for a visit. It loads the admission by outpatient number, then calls
     * CheckOutpatientInformation, which reads the NORMAL record or inserts one on first access,
     * and then merges in admission fields and the patient's chronic disease. Because of that
     * insert this read can write, and generateMedicalRecord runs it first for the same reason.
     */
    @Override
    public ResponseData<QueryOutpatientInfomationVo> queryOutpatientInformation(OutpatientInfomationDto queryParameter) {
        QueryWrapper<AdmissionEntity> queryWrapperAdmission = new QueryWrapper<>();
        // No tenant condition. MyBatis selectOne expects at most one admission per outpatient
        // number and throws when several rows match.
        queryWrapperAdmission.eq("outpatient_no", queryParameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryWrapperAdmission);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            return ResponseData.error("挂号信息查询失败！");
        }

        OutMedicalRecord outMedicalRecord = CheckOutpatientInformation(queryParameter, admissionEntity);
        QueryOutpatientInfomationVo queryOutpatientInfomationVo = buildOutpatientInformation(outMedicalRecord, admissionEntity);
        // Chronic disease comes from the patient row, not from the record or the admission.
        PatientEntity patientEntity = patientMapper.queryById(admissionEntity.getPatientId());
        queryOutpatientInfomationVo.setChronicDisease(patientEntity.getChronicDisease());
        return ResponseData.success(queryOutpatientInfomationVo);
    }

    /**
     * Saves edits to a record's header fields. It refuses archived visits, writes the insurance
     * types back to the admission when either is given, and updates the NORMAL record for the
     * outpatient number and tenant from the DTO. It then copies height and weight into the patient
     * dossier and publishes a patient-archive message. The response echoes the request, not the
     * stored row.
     */
    @Override
    public ResponseData<QueryOutpatientInfomationVo> updateOutpatientInformation(UpdateOutpatientInfomationDto parameter) {
        QueryWrapper<AdmissionEntity> query = new QueryWrapper<>();
        query.eq("outpatient_no",parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(query);
        if (admissionEntity == null) {
            return ResponseData.error("挂号信息查询失败!");
        }
        // 判断就诊状态是否为已归档
        if (AdmissionStatusEnum.ARCHIVED.getValue().equals(admissionEntity.getStatus())) {
            return ResponseData.error(AdmissionStatusEnum.ARCHIVED.getDesc() + "不允许操作！");
        }
        // 医保相关信息发生了修改，回写进挂号信息
        if (StrUtil.isNotEmpty(parameter.getMedicalType()) || StrUtil.isNotEmpty(parameter.getMedicalOutpatientType())) {
            // Both insurance fields are copied as given even when only one of them was sent, and
            // the whole admission row goes through updateById.
            admissionEntity.setMedicalType(parameter.getMedicalType());
            admissionEntity.setMedicalOutpatientType(parameter.getMedicalOutpatientType());
            admissionMapper.updateById(admissionEntity);
        }

        OutMedicalRecord outMedicalRecord = new OutMedicalRecord();
        // Copies every same-named DTO property. With outpatient number, NORMAL status and tenant
        // in the WHERE clause below, the copied non-key fields become the SET values.
        BeanUtils.copyProperties(parameter, outMedicalRecord);
        outMedicalRecord.setUpdateId(parameter.getOperatorId());
        outMedicalRecord.setUpdateName(parameter.getOperatorName());
        QueryWrapper<OutMedicalRecord> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("outpatient_no", parameter.getOutpatientNo());
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("tenant_id", parameter.getTenantId());
        // num is the count of matched rows. Zero means the visit has no NORMAL record yet, which
        // is the state until queryOutpatientInformation has created one.
        int num = outMedicalRecordMapper.update(outMedicalRecord, queryWrapper);
        // The request-built entity usually lacks the row id and patient id, so both are read back
        // from the first matching row. The patient id drives the dossier lookup and the message
        // below.
        if (outMedicalRecord.getId() == null || outMedicalRecord.getPatientId() == null) {
            List<OutMedicalRecord> medicalRecordList = outMedicalRecordMapper.selectList(queryWrapper);
            if (medicalRecordList.size()>0){
                outMedicalRecord.setId(medicalRecordList.get(0).getId());
                outMedicalRecord.setPatientId(medicalRecordList.get(0).getPatientId());
            }
        }
        if (0 == num) {
            return ResponseData.error("未修改!");
        }

        // Height arrives as text and weight as a Double. The dossier stores both as strings.
        Double weight = parameter.getWeight();
        String height = parameter.getHeight();
        OutEtubePatientInfoEntity etubePatientInfo = outEtubePatientInfoMapper.selectOne(Wrappers.<OutEtubePatientInfoEntity>lambdaQuery().eq(OutEtubePatientInfoEntity::getPatientId, outMedicalRecord.getPatientId()));
        if (etubePatientInfo != null){
            // Runs when either value was sent, and the missing one is written as an empty string.
            // Example: weight 60.5 with no height stores weight "60.5" and height "".
            if (height != null || weight != null){
                OutEtubePatientDossierEntity dossier = new OutEtubePatientDossierEntity();
                dossier.setTenantId(outMedicalRecord.getTenantId());
                dossier.setPatientId(outMedicalRecord.getPatientId());
                // queryRequired filters on the tenant and patient set on the probe object, and
                // only the first dossier it returns is changed.
                List<OutEtubePatientDossierEntity> outEtubePatientDossierEntities = outEtubePatientDossierMapper.queryRequired(dossier);
                if (outEtubePatientDossierEntities.size()>0){
                    OutEtubePatientDossierEntity item = outEtubePatientDossierEntities.get(0);
                    item.setWeight(weight != null ? weight + "" : "");
                    item.setHeight(StringUtil.isNotBlank(height) ? height : "");
                    expertStudioService.updatePatientDossier(item);
                }
            }
        }
        //修改过后重新更新患者档案
        try {
            // Builds a one-patient list whose single record carries display names derived from its
            // codes. The whole block is wrapped, so no failure here can change the response.
            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();
            patientEntity.setId(outMedicalRecord.getPatientId());
            //1，本人， 2，其它
            Integer narrator = outMedicalRecord.getNarrator();
            //1,病历 2,病程
            Integer type = outMedicalRecord.getType();
            //1,空腹 2,早餐后 3,午餐前 4,午餐后 5,晚餐前 6,晚餐后 7,睡前
            //1,"起床1小时", 2,"午餐后"   3,"晚餐后"  4,"入睡前"  5,"其它"
            String bloodType = outMedicalRecord.getBloodType();
            String bloodPressureType = outMedicalRecord.getBloodPressureType();
            //状态，0作废，1正常
            String status = outMedicalRecord.getStatus();
            String recordType = outMedicalRecord.getRecordType();
            // Names are filled only for the listed codes; any other code leaves its name unset in
            // the message. The codes come from the request-built entity, so a field the request
            // left empty gets no label.
            if (StringUtils.isNotBlank(recordType)) {
                switch (recordType) {
                    case "1":
                        outMedicalRecord.setRecordTypeName("电话");
                        break;
                    case "2":
                        outMedicalRecord.setRecordTypeName("短信");
                        break;
                    case "3":
                        outMedicalRecord.setRecordTypeName("微信");
                        break;
                    case "4":
                        outMedicalRecord.setRecordTypeName("其他");
                        break;
                }
            }
            if (StringUtils.isNotBlank(status)) {
                switch (status) {
                    case "1":
                        outMedicalRecord.setStatusName("正常");
                        break;
                    case "0":
                        outMedicalRecord.setStatusName("作废");
                        break;
                }
            }
            if (StringUtils.isNotBlank(bloodPressureType)) {
                switch (bloodPressureType) {
                    case "1":
                        outMedicalRecord.setBloodPressureTypeName("起床1小时");
                        break;
                    case "2":
                        outMedicalRecord.setBloodPressureTypeName("午餐后");
                        break;
                    case "3":
                        outMedicalRecord.setBloodPressureTypeName("晚餐后");
                        break;
                    case "4":
                        outMedicalRecord.setBloodPressureTypeName("入睡前");
                        break;
                    case "5":
                        outMedicalRecord.setBloodPressureTypeName("其它");
                        break;
                }
            }
            if (StringUtils.isNotBlank(bloodType)) {
                switch (bloodType) {
                    case "1":
                        outMedicalRecord.setBloodTypeName("空腹");
                        break;
                    case "2":
                        outMedicalRecord.setBloodTypeName("早餐后");
                        break;
                    case "3":
                        outMedicalRecord.setBloodTypeName("午餐前");
                        break;
                    case "4":
                        outMedicalRecord.setBloodTypeName("午餐后");
                        break;
                    case "5":
                        outMedicalRecord.setBloodTypeName("晚餐前");
                        break;
                    case "6":
                        outMedicalRecord.setBloodTypeName("晚餐后");
                        break;
                    case "7":
                        outMedicalRecord.setBloodTypeName("睡前");
                        break;
                }
            }
            // Narrator and type are Integer codes and use numeric switches; the other four fields
            // above are string codes.
            if (narrator != null) {
                switch (narrator) {
                    case 1:
                        outMedicalRecord.setNarratorStr("本人");
                        break;
                    case 2:
                        outMedicalRecord.setNarratorStr("其他");
                        break;
                }
            }
            if (type != null) {
                switch (type) {
                    case 1:
                        outMedicalRecord.setTypeName("病历");
                        break;
                    case 2:
                        outMedicalRecord.setTypeName("病程");
                        break;
                }
            }
            // The record sits inside the patient as a one-element medicalRecordList, which is the
            // shape every record message here uses.
            List<OutMedicalRecord> medicalRecordList = new ArrayList<>();
            medicalRecordList.add(outMedicalRecord);
            patientEntity.setMedicalRecordList(medicalRecordList);
            list.add(patientEntity);
            // Each send gets a new random key from UUIDUtils, passed to the producer together with
            // the timeout and level arguments.
            String uuid = UUIDUtils.getRandom(15, true);
            // The body is a JSON array with one PatientEntity that has only its id and
            // medicalRecordList set.
            String msg = JSONObject.toJSONString(list);
            // The send is asynchronous. Success and failure are only logged by the callback, and a
            // delivery failure neither retries nor undoes the updates above.
            rocketMQProducer.asyncSendCallbackTimeoutLevel(patientTopic, "TAG3", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1,uuid);
        }catch (Exception e){
            e.printStackTrace();
        }
        QueryOutpatientInfomationVo queryOutpatientInfomationVo = new QueryOutpatientInfomationVo();
        // The reply is the request copied into the view, so fields the request did not carry come
        // back empty.
        BeanUtils.copyProperties(parameter, queryOutpatientInfomationVo);
        return ResponseData.success(queryOutpatientInfomationVo);
    }

    /**
     * Reads the full record for a visit. When its source hospital is blank, it copies source
     * hospital, source doctor, present illness, physical exam, auxiliary inspection, chief
     * complaint and handling opinion from the patient's second-newest record into the returned
     * view, and nothing is saved. Diagnoses are then grouped by type onto the view.
     */
    @Override
    public ResponseData<QueryOutpatientMedicalRecordsVo> queryOutpatientMedicalRecords(OutpatientInfomationDto queryParameter) {
        QueryWrapper<OutMedicalRecord> queryWrapper = new QueryWrapper<>();
        // Only the columns listed by OutMedicalRecord.getOutpatientMedicalRecords() are fetched.
        // Any property outside that list stays null on the entity and in the view.
        queryWrapper.select(OutMedicalRecord.getOutpatientMedicalRecords());
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("tenant_id", queryParameter.getTenantId());
        queryWrapper.eq("outpatient_no", queryParameter.getOutpatientNo());
        OutMedicalRecord outMedicalRecord = outMedicalRecordMapper.selectOne(queryWrapper);
        if (outMedicalRecord == null) {
            return ResponseData.error("查询不到门诊病历！");
        }
        String sourceHospital = "";
        String sourceDoctor = "";
        if (outMedicalRecord != null) {
            sourceDoctor = outMedicalRecord.getSourceDoctor();
            sourceHospital = outMedicalRecord.getSourceHospital();
        }
        // Only a blank source hospital triggers the copy. A record that has a hospital but empty
        // clinical text is returned unchanged.
        if (StringUtil.isBlank(sourceHospital)) {
            QueryWrapper<OutMedicalRecord> queryWrapperList = new QueryWrapper<>();
            queryWrapperList.select(OutMedicalRecord.getOutpatientMedicalRecords());
            // Every status except deleted and void qualifies, and type is not filtered, so
            // disease-course entries of the same patient count as well.
            queryWrapperList.notIn("status",
                    OutpatientDataStatusEnum.DELETE.getValue(),
                    OutpatientDataStatusEnum.STATUS_VOID.getValue());
            queryWrapperList.eq("tenant_id", queryParameter.getTenantId());
            queryWrapperList.eq("patient_id",outMedicalRecord.getPatientId());
            queryWrapperList.orderByDesc("create_time");
            List<OutMedicalRecord> outMedicalRecords = outMedicalRecordMapper.selectList(queryWrapperList);
            // The list is ordered newest first, so index 1 is the second-newest record. With only
            // one matching record nothing is copied.
            if (outMedicalRecords.size()>1){
                OutMedicalRecord item = outMedicalRecords.get(1);
                if (item != null){
                    outMedicalRecord.setSourceDoctor(item.getSourceDoctor());
                    outMedicalRecord.setSourceHospital(item.getSourceHospital());

                    // These copies replace the current values even where the current record
                    // already has text, but only in the returned view.
                    outMedicalRecord.setPresentMedicalHistory(item.getPresentMedicalHistory());
                    outMedicalRecord.setPhysicalExam(item.getPhysicalExam());
                    outMedicalRecord.setAuxiliaryInspection(item.getAuxiliaryInspection());
                    outMedicalRecord.setChiefComplaint(item.getChiefComplaint());
                    outMedicalRecord.setHandleOpinion(item.getHandleOpinion());
                }
            }

        }
        //数据转化
        QueryOutpatientMedicalRecordsVo queryOutpatientMedicalRecordsVo = getQueryOutpatientMedicalRecordsVo(outMedicalRecord);
        //查询诊断
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(queryParameter.getTenantId(),
                outMedicalRecord.getPatientId(),
                queryParameter.getOutpatientNo());
        // Mutates the view in place, adding the three typed diagnosis lists and the joined
        // diagnosis text.
        supplementaryMedicalRecords(outMedicalRecordDiagnoses, queryOutpatientMedicalRecordsVo);
        return ResponseData.success(queryOutpatientMedicalRecordsVo);
    }

    /**
     * Saves the full record. getOutMedicalRecord builds the entity, the admission supplies
     * patient, card and record numbers, and the result overwrites the NORMAL record for the
     * outpatient number and tenant. After a successful update the method publishes a
     * patient-archive message, replaces the visit's diagnoses through
     * updateMedicalRecordDiagnosis, and passes the record to the health-record service.
     */
    @Override
    public ResponseData updateOutpatientMedicalRecords(UpdateOutpatientMedicalRecords parameter) {
        QueryWrapper<AdmissionEntity> query = new QueryWrapper<>();
        query.eq("outpatient_no",parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(query);
        if (admissionEntity == null) {
            return ResponseData.error("挂号信息查询失败!");
        }
        OutMedicalRecord outMedicalRecord = getOutMedicalRecord(parameter);
        // Identity fields from the admission override whatever the request copied into the entity.
        outMedicalRecord.setPatientId(admissionEntity.getPatientId());
        outMedicalRecord.setPatientCardNo(admissionEntity.getPatientCardNo());
        outMedicalRecord.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
        String sourceHospital = parameter.getSourceHospital();
        String sourceDoctor = parameter.getSourceDoctor();
        if (StringUtil.isNotBlank(sourceHospital)) {
            outMedicalRecord.setSourceHospital(sourceHospital);
        }
        if (StringUtil.isNotBlank(sourceDoctor)) {
            outMedicalRecord.setSourceDoctor(sourceDoctor);
        }
        QueryWrapper<OutMedicalRecord> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("outpatient_no", parameter.getOutpatientNo());
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("tenant_id", parameter.getTenantId());
        // Zero rows means the visit has no NORMAL record. The method then stops before any
        // message, diagnosis or health-record change.
        int num = outMedicalRecordMapper.update(outMedicalRecord, queryWrapper);
        if (0 == num) {
            return  ResponseData.error("保存失败！");
        }
        // patientId normally comes from the admission already, so this read-back mainly supplies
        // the row id for the message.
        if (outMedicalRecord.getId() == null || outMedicalRecord.getPatientId() == null) {
            List<OutMedicalRecord> medicalRecordList = outMedicalRecordMapper.selectList(queryWrapper);
            if (medicalRecordList.size()>0){
                outMedicalRecord.setId(medicalRecordList.get(0).getId());
                outMedicalRecord.setPatientId(medicalRecordList.get(0).getPatientId());
            }
        }
        try {
            // Same patient-archive message as the header update, but built from the full record,
            // including the serialised history fields.
            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();
            patientEntity.setId(outMedicalRecord.getPatientId());
            //1，本人， 2，其它
            Integer narrator = outMedicalRecord.getNarrator();
            //1,病历 2,病程
            Integer type = outMedicalRecord.getType();
            //1,空腹 2,早餐后 3,午餐前 4,午餐后 5,晚餐前 6,晚餐后 7,睡前
            //1,"起床1小时", 2,"午餐后"   3,"晚餐后"  4,"入睡前"  5,"其它"
            String bloodType = outMedicalRecord.getBloodType();
            String bloodPressureType = outMedicalRecord.getBloodPressureType();
            //状态，0作废，1正常
            String status = outMedicalRecord.getStatus();
            String recordType = outMedicalRecord.getRecordType();
            // The display names are also set on the entity that updatePatientHealthRecords copies
            // below, so they reach the health-record service too.
            if (StringUtils.isNotBlank(recordType)) {
                switch (recordType) {
                    case "1":
                        outMedicalRecord.setRecordTypeName("电话");
                        break;
                    case "2":
                        outMedicalRecord.setRecordTypeName("短信");
                        break;
                    case "3":
                        outMedicalRecord.setRecordTypeName("微信");
                        break;
                    case "4":
                        outMedicalRecord.setRecordTypeName("其他");
                        break;
                }
            }
            if (StringUtils.isNotBlank(status)) {
                switch (status) {
                    case "1":
                        outMedicalRecord.setStatusName("正常");
                        break;
                    case "0":
                        outMedicalRecord.setStatusName("作废");
                        break;
                }
            }
            if (StringUtils.isNotBlank(bloodPressureType)) {
                switch (bloodPressureType) {
                    case "1":
                        outMedicalRecord.setBloodPressureTypeName("起床1小时");
                        break;
                    case "2":
                        outMedicalRecord.setBloodPressureTypeName("午餐后");
                        break;
                    case "3":
                        outMedicalRecord.setBloodPressureTypeName("晚餐后");
                        break;
                    case "4":
                        outMedicalRecord.setBloodPressureTypeName("入睡前");
                        break;
                    case "5":
                        outMedicalRecord.setBloodPressureTypeName("其它");
                        break;
                }
            }
            if (StringUtils.isNotBlank(bloodType)) {
                switch (bloodType) {
                    case "1":
                        outMedicalRecord.setBloodTypeName("空腹");
                        break;
                    case "2":
                        outMedicalRecord.setBloodTypeName("早餐后");
                        break;
                    case "3":
                        outMedicalRecord.setBloodTypeName("午餐前");
                        break;
                    case "4":
                        outMedicalRecord.setBloodTypeName("午餐后");
                        break;
                    case "5":
                        outMedicalRecord.setBloodTypeName("晚餐前");
                        break;
                    case "6":
                        outMedicalRecord.setBloodTypeName("晚餐后");
                        break;
                    case "7":
                        outMedicalRecord.setBloodTypeName("睡前");
                        break;
                }
            }
            if (narrator != null) {
                switch (narrator) {
                    case 1:
                        outMedicalRecord.setNarratorStr("本人");
                        break;
                    case 2:
                        outMedicalRecord.setNarratorStr("其他");
                        break;
                }
            }
            if (type != null) {
                switch (type) {
                    case 1:
                        outMedicalRecord.setTypeName("病历");
                        break;
                    case 2:
                        outMedicalRecord.setTypeName("病程");
                        break;
                }
            }
            List<OutMedicalRecord> medicalRecordList = new ArrayList<>();
            medicalRecordList.add(outMedicalRecord);
            patientEntity.setMedicalRecordList(medicalRecordList);
            list.add(patientEntity);
            // A new random key is generated for each message.
            String uuid = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(list);
            // Delivery is asynchronous, and the callback only logs, so a failed send leaves the
            // saved record and the later diagnosis update unaffected.
            rocketMQProducer.asyncSendCallbackTimeoutLevel(patientTopic, "TAG3", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1,uuid);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs after a successful record update even if the message block failed. It takes the
        // admission's tenant, patient and outpatient number, not the request's.
        updateMedicalRecordDiagnosis(admissionEntity.getTenantId(), admissionEntity.getPatientId(), admissionEntity.getOutpatientNo(), parameter);
        // The health-record service gets the same entity, display names included, with its update
        // id and name as operator.
        updatePatientHealthRecords(outMedicalRecord);
        return ResponseData.success("修改成功");
    }

    /**
     * Lists a patient's archived visits with counts per admission source. The DTO's status filter
     * is overwritten with ARCHIVED before both mapper calls, so a caller cannot ask for other
     * statuses. Totals are filled only when the count query returns rows.
     */
    @Override
    public ResponseData<QueryDiagnosisRecordsVo> queryDiagnosisTreatmentRecords(QueryPatientMedicalDto parameter) {
        QueryDiagnosisRecordsVo queryDiagnosisRecordsVo = new QueryDiagnosisRecordsVo();
        List<QueryDiagnosisTreatmentRecordsVo> queryDiagnosisTreatmentRecordsVos;
        //查询已归档的诊疗记录
        parameter.setStatus(Collections.singletonList(AdmissionStatusEnum.ARCHIVED.getValue()));
        queryDiagnosisTreatmentRecordsVos = outMedicalRecordMapper.queryDiagnosisTreatmentRecords(parameter);
        queryDiagnosisRecordsVo.setDiagnosisTreatmentRecordsList(queryDiagnosisTreatmentRecordsVos);
        List<QueryDiagnosisTotalsVo> queryDiagnosisTotalsVos = outMedicalRecordMapper.queryDiagnosisTypeSize(parameter);
        if (!CollectionUtils.isEmpty(queryDiagnosisTotalsVos)) {
            Integer count = 0;
            for (QueryDiagnosisTotalsVo vo: queryDiagnosisTotalsVos) {
                // Each row's source value becomes its AdmissionSourceEnum description, and the
                // sizes are summed. For example, rows of size 3 and 2 give totalQuantity 5.
                vo.setStrName(AdmissionSourceEnum.getEnum(String.valueOf(vo.getStrValue())).getDesc());
                count+=vo.getSize();
            }
            queryDiagnosisRecordsVo.setTotalList(queryDiagnosisTotalsVos);
            queryDiagnosisRecordsVo.setTotalQuantity(count);
        }
        return ResponseData.success(queryDiagnosisRecordsVo);
    }

    @Override
    public ResponseData<List<QueryHistoricalDiagnosisVo>> queryHistoricalDiagnosis(QueryPatientHealthRecordDto parameter) {
        // Only diagnoses of the DIAGNOSIS type are returned; insurance and special-disease
        // diagnoses are not included.
        return ResponseData.success(outMedicalRecordDiagnosisService.queryHistoricalDiagnosis(parameter.getTenantId(), parameter.getPatientId(), OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
    }

    /**
     * Lists a patient's NORMAL disease-course entries, most recently updated first. Record type,
     * creator name (a LIKE match) and a creation-time range are optional filters, and the range
     * applies only when both start and end are given.
     */
    @Override
    public ResponseData<List<QueryDiseaseCourserecordsVo>> queryDiseaseCourserecords(QueryDiseaseCourserecordsDto parameter) {
        QueryWrapper<OutMedicalRecord> wrapper = new QueryWrapper<>();
        wrapper.eq("tenant_id", parameter.getTenantId())
                .eq("status",OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("type",OutMedicalRecordTypeEnum.DISEASE_COURSE.getValue())
                .eq("patient_id",parameter.getPatientId())
                .eq(!ObjectUtils.isEmpty(parameter.getRecordType()),"record_type",parameter.getRecordType())
                .like(!ObjectUtils.isEmpty(parameter.getCreateName()),"create_name",parameter.getCreateName())
                .between(!ObjectUtils.isEmpty(parameter.getEndTime()) && !ObjectUtils.isEmpty(parameter.getStartTime()),"create_time",parameter.getStartTime(),parameter.getEndTime())
                .orderByDesc("update_time");
        List<OutMedicalRecord> outMedicalRecords = outMedicalRecordMapper.selectList(wrapper);
        List<QueryDiseaseCourserecordsVo> queryDiseaseCourserecordsVos = new ArrayList<>();
        for (OutMedicalRecord outMedicalRecord : outMedicalRecords) {
            QueryDiseaseCourserecordsVo queryDiseaseCourserecordsVo = new QueryDiseaseCourserecordsVo();
            BeanUtils.copyProperties(outMedicalRecord,queryDiseaseCourserecordsVo);
            // time is the last update time, the same field the list is sorted by.
            queryDiseaseCourserecordsVo.setTime(outMedicalRecord.getUpdateTime());
            queryDiseaseCourserecordsVos.add(queryDiseaseCourserecordsVo);
        }
        return ResponseData.success(queryDiseaseCourserecordsVos);
    }

    /**
     * Inserts a disease-course entry for an existing patient. Request fields are copied, then
     * patient identity, creator, NORMAL status and the DISEASE_COURSE type are stamped over them.
     * No admission or outpatient number is checked and no message is published.
     */
    @Override
    public ResponseData<String> addDiseaseCourseRecords(AddDiseaseCourseRecordsDto parameter) {
        PatientEntity patientEntity = patientMapper.queryById(parameter.getPatientId());
        if (patientEntity == null) {
            return ResponseData.error("找不到患者！");
        }
        OutMedicalRecord outMedicalRecord = new OutMedicalRecord();
        BeanUtils.copyProperties(parameter,outMedicalRecord);
        outMedicalRecord.setSourceHospital(parameter.getSourceHospital());
        outMedicalRecord.setPatientId(patientEntity.getId());
        outMedicalRecord.setPatientCardNo(patientEntity.getCardNo());
        outMedicalRecord.setPatientName(patientEntity.getName());
        outMedicalRecord.setMedicalRecordNo(patientEntity.getMedicalRecordNo());
        outMedicalRecord.setCreateId(parameter.getOperatorId());
        outMedicalRecord.setCreateName(parameter.getOperatorName());
        // Status is stored as text, so the string form of the enum value is used here, while
        // queries compare with getValue().
        outMedicalRecord.setStatus(OutpatientDataStatusEnum.NORMAL.getStringValue());
        outMedicalRecord.setType(OutMedicalRecordTypeEnum.DISEASE_COURSE.getValue());
        int size = outMedicalRecordMapper.insert(outMedicalRecord);
        if (size == 0) {
            return ResponseData.error("失败");
        }
        return ResponseData.success("成功");
    }

    /**
     * Voids an entry by id by setting STATUS_VOID, the remark and the operator. It returns true
     * only when exactly one row was updated. The record type is not checked, so any record id is
     * accepted.
     */
    @Override
    public ResponseData<Boolean> invalidCourseOfIllness(InvalidCourseOfIllnessDto parameter) {
        OutMedicalRecord outMedicalRecord = outMedicalRecordMapper.selectById(parameter.getId());
        if (outMedicalRecord == null) {
            return ResponseData.error("找不到记录");
        }
        outMedicalRecord.setUpdateName(parameter.getOperatorName());
        outMedicalRecord.setUpdateId(parameter.getOperatorId());
        outMedicalRecord.setStatus(OutpatientDataStatusEnum.STATUS_VOID.getStringValue());
        outMedicalRecord.setRemark(parameter.getRemark());
        int size = outMedicalRecordMapper.updateById(outMedicalRecord);
        return ResponseData.success(size==1);
    }

    /**
     * Builds the visit summary from the NORMAL record, then gender, age and phone from the
     * admission, then the DIAGNOSIS-type diagnoses. A missing record returns an error response,
     * while a missing admission throws RunDisplayException.
     */
    @Override
    public ResponseData<QueryVisitInformationVo> queryVisitInformation(OutpatientInfomationDto parameter) {
        QueryWrapper<OutMedicalRecord> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("tenant_id", parameter.getTenantId());
        queryWrapper.eq("outpatient_no", parameter.getOutpatientNo());
        OutMedicalRecord outMedicalRecord = outMedicalRecordMapper.selectOne(queryWrapper);
        if (outMedicalRecord == null) {
            return ResponseData.error("查询不到门诊记录！");
        }
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
        queryAdmissionEntity.eq("outpatient_no",parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            throw new RunDisplayException("门诊记录查询失败");
        }
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(outMedicalRecord.getTenantId(),
                outMedicalRecord.getPatientId(),
                outMedicalRecord.getOutpatientNo());
        QueryVisitInformationVo queryVisitInformationVo = getQueryVisitInformationVo(outMedicalRecord, outMedicalRecordDiagnoses);
        queryVisitInformationVo.setGender(admissionEntity.getPatientSex());
        queryVisitInformationVo.setAge(admissionEntity.getPatientAge());
        queryVisitInformationVo.setPhone(admissionEntity.getPhone());
        return ResponseData.success(queryVisitInformationVo);
    }

    /**
     * Gathers everything a printed record needs: the NORMAL record, its diagnoses (at least one is
     * required), non-refunded western-medicine prescriptions of the requested type, treatment
     * items, the admission and the patient row. Every failure throws RunDisplayException instead
     * of returning an error response.
     */
    @Override
    public ResponseData<QueryOutpatientPrintingDataVo> queryOutpatientPrintingData(OutpatientInfomationDto parameter) {
        QueryWrapper<OutMedicalRecord> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("tenant_id", parameter.getTenantId());
        queryWrapper.eq("outpatient_no", parameter.getOutpatientNo());
        OutMedicalRecord outMedicalRecord = outMedicalRecordMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outMedicalRecord)) {
            throw new RunDisplayException("病历查询失败");
        }
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(parameter.getTenantId(),
                outMedicalRecord.getPatientId(),
                parameter.getOutpatientNo());
        if (CollectionUtils.isEmpty(outMedicalRecordDiagnoses)) {
            throw new RunDisplayException("诊断查询失败");
        }
        // Only tenant, outpatient number and prescription type are passed; the six remaining
        // filters are null.
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper.queryNotRefundWesternMedicinePrescriptions(parameter.getTenantId(), parameter.getOutpatientNo(), parameter.getPrescriptionType(),
                null,null,null,
                null,null,null);
        QueryItemsDto itemsParameter = new QueryItemsDto();
        // The items query receives whatever same-named fields the request carries, such as tenant
        // and outpatient number.
        BeanUtils.copyProperties(parameter,itemsParameter);
        List<QueryItemsVo> outTreatmentItems = outTreatmentItemsMapper.queryItems(itemsParameter);
        //数据转化
        QueryOutpatientMedicalRecordsVo queryOutpatientMedicalRecordsVo = getQueryOutpatientMedicalRecordsVo(outMedicalRecord);
        //诊断 转化
        supplementaryMedicalRecords(outMedicalRecordDiagnoses, queryOutpatientMedicalRecordsVo);
        QueryOutpatientPrintingDataVo queryOutpatientPrintingDataVo = new QueryOutpatientPrintingDataVo();
        // The print view starts as a copy of the record view, so every property with a matching
        // name, including diagnoses and parsed histories, carries over.
        BeanUtils.copyProperties(queryOutpatientMedicalRecordsVo,queryOutpatientPrintingDataVo);
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
        queryAdmissionEntity.eq("outpatient_no",parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            throw new RunDisplayException("门诊记录查询失败");
        }
        PatientEntity patientEntity = patientMapper.queryById(admissionEntity.getPatientId());
        queryOutpatientPrintingDataVo.setAdmissionEntity(admissionEntity);
        queryOutpatientPrintingDataVo.setPatientEntity(patientEntity);
        queryOutpatientPrintingDataVo.setPrescriptions(prescriptionsVos);
        queryOutpatientPrintingDataVo.setOutTreatmentItems(outTreatmentItems);
        // recordTime is the record's creation time, which is when queryOutpatientInformation first
        // opened it.
        queryOutpatientPrintingDataVo.setRecordTime(outMedicalRecord.getCreateTime());
        return ResponseData.success(queryOutpatientPrintingDataVo);
    }

    /**
     * Drafts a medical record from images. queryOutpatientInformation runs first to confirm the
     * admission and create the record if it is absent. Each attachment URL then becomes an image
     * ContentDto for the SDK service, whose data is reparsed into QueryOutpatientMedicalRecordsVo.
     * CDSS suggestions are attached when buildCdssInformation succeeds; a CDSS failure still
     * returns the draft. The draft itself is never saved here.
     */
    @Override
    public ResponseData generateMedicalRecord(GenerateMedicalRecordsDto parameter) {
        OutpatientInfomationDto queryParameter = new OutpatientInfomationDto();
        BeanUtils.copyProperties(parameter,queryParameter);
        ResponseData<QueryOutpatientInfomationVo> queryOutpatientInfomationVoResponseData = queryOutpatientInformation(queryParameter);
        if (!queryOutpatientInfomationVoResponseData.isSuccess()) {
            return queryOutpatientInfomationVoResponseData;
        }
        List<String> attachmentAddressList = parameter.getAttachmentAddressList();
        // A null or empty list is rejected, but only after the information query above has already
        // run.
        if (CollectionUtils.isEmpty(attachmentAddressList)) {
            return ResponseData.error("附件信息集合不能为空");
        }
        List<ContentDto> contentDtos = new ArrayList<>(attachmentAddressList.size());
        for (String attachmentAddress : attachmentAddressList) {
            // One empty URL rejects the whole request before any remote call is made.
            if (StringUtils.isEmpty(attachmentAddress)) {
                return ResponseData.error("附件信息不能为空!");
            }
            ContentDto contentDto = new ContentDto();
            contentDto.setType("image");
            contentDto.setUrl(attachmentAddress);
            contentDtos.add(contentDto);
        }
        log.info("获取病历操作入参:{}", JSON.toJSONString(contentDtos));
        ResponseData responseData = sdkServiceFeign.generateMedicalRecord(contentDtos);
        log.info("获取病历结果出参:{}", JSON.toJSONString(responseData));
        if (!responseData.isSuccess()) {
            return responseData;
        }
        // Serialising the untyped response data to JSON and parsing it back converts it into the
        // view class.
        QueryOutpatientMedicalRecordsVo  queryOutpatientMedicalRecordsVo = JSON.parseObject(JSON.toJSONString(responseData.getData()),QueryOutpatientMedicalRecordsVo.class);
        //设置疑似病历
        ResponseData<CDSSDiagnoseResponse> cdssInformation = buildCdssInformation(parameter, queryOutpatientMedicalRecordsVo);
        if (cdssInformation.isSuccess()) {
            queryOutpatientMedicalRecordsVo.setCdssDiagnoseResponse(cdssInformation.getData());
        }
        return ResponseData.success(queryOutpatientMedicalRecordsVo);
    }

    /**
     * Builds the CDSS request: an EMR block with trigger 提交 and scene 门诊记录, staff details from the
     * operator's doctor record, patient details from the admission and patient rows, and record
     * text from the draft view. Any failed lookup or remote call returns an error response, which
     * generateMedicalRecord treats as having no suggestions. A successful call with null data
     * returns success with no data.
     */
    private ResponseData<CDSSDiagnoseResponse> buildCdssInformation(GenerateMedicalRecordsDto parameter,QueryOutpatientMedicalRecordsVo queryOutpatientMedicalRecordsVo) {
        Whole whole = new Whole();
        EmrEntity emr = new EmrEntity();
        emr.setTrigger("提交");
        emr.set场景(Arrays.asList("门诊记录"));
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(parameter.getOperatorId());
        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        if (Objects.isNull(sysDoctorIdVoResponseData)
                || !sysDoctorIdVoResponseData.isSuccess()) {
            // The failed response itself is serialised into the error message.
            return ResponseData.error("查询医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorVo = sysDoctorIdVoResponseData.getData();
        StaffInformaEntity staffInformaEntity = new StaffInformaEntity();
        staffInformaEntity.set医院("示例诊疗中心");
        staffInformaEntity.set科室(sysDoctorVo.getDepartmentName());
        staffInformaEntity.set姓名(sysDoctorVo.getUserName());
        // Numbers become text by string concatenation, so a null id becomes the text null.
        staffInformaEntity.set账号ID(sysDoctorVo.getUserId() + "");
        staffInformaEntity.set角色(sysDoctorVo.getDoctorTitle());
        emr.set工作人员信息(staffInformaEntity);
        QueryWrapper<AdmissionEntity> queryWrapperAdmission = new QueryWrapper<>();
        queryWrapperAdmission.eq("outpatient_no", parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryWrapperAdmission);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            return ResponseData.error("挂号信息查询失败！");
        }
        PatientEntity patientEntity = patientMapper.queryById(admissionEntity.getPatientId());
        PatientInformaEntity patientInformaEntity = new PatientInformaEntity();
        patientInformaEntity.set就诊类型("门诊");
        patientInformaEntity.set就诊ID(parameter.getOutpatientNo());
        patientInformaEntity.set患者ID(admissionEntity.getPatientId() + "");
        patientInformaEntity.set年龄(patientEntity.getAge() + "");
        patientInformaEntity.set性别(patientEntity.getSex());
        patientInformaEntity.set出生日期(patientEntity.getBirthday());
        emr.set患者信息(patientInformaEntity);

        OutpatientRecordsEntity outpatientRecordsEntity = new OutpatientRecordsEntity();
        // The revisit flag is fixed at 否 for every request.
        outpatientRecordsEntity.set是否复诊("否");
        outpatientRecordsEntity.set科室(admissionEntity.getDeptName());
        outpatientRecordsEntity.set记录ID(parameter.getOutpatientNo());
        outpatientRecordsEntity.set记录时间(admissionEntity.getRegTime());
        // Visit time is formatted as yyyy-MM-dd HH:mm:ss, or is empty when the admission has none.
        // Registration time is passed as it is.
        outpatientRecordsEntity.set就诊时间(Objects.nonNull(admissionEntity.getVisitTime())?DateUtils.dateFormat(admissionEntity.getVisitTime(), "yyyy-MM-dd HH:mm:ss"):"");
        // Clinical text comes from the SDK draft, not from the stored record.
        outpatientRecordsEntity.set主诉(queryOutpatientMedicalRecordsVo.getChiefComplaint());
        outpatientRecordsEntity.set现病史(queryOutpatientMedicalRecordsVo.getPresentMedicalHistory());
        outpatientRecordsEntity.set既往史(queryOutpatientMedicalRecordsVo.getMedicalHistory());
        outpatientRecordsEntity.set过敏史(queryOutpatientMedicalRecordsVo.getAllergyHistoryText());
        outpatientRecordsEntity.set体格检查(queryOutpatientMedicalRecordsVo.getPhysicalExam());
        outpatientRecordsEntity.set辅助检查(queryOutpatientMedicalRecordsVo.getAuxiliaryInspection());
        emr.set门诊记录(outpatientRecordsEntity);

        whole.setEmr(emr);
        ResponseData responseData = sdkServiceFeign.getCDSSDiagnosePortrait(whole);
        log.info("疑似病历调用结果:{}",JSON.toJSONString(responseData));
        if (!responseData.isSuccess()) {
            return ResponseData.error(responseData.getMsg());
        }
        if (Objects.nonNull(responseData.getData())) {
           // Same JSON round trip as the draft, using a fastjson TypeReference to get the typed
           // response.
           CDSSDiagnoseResponse cdssDiagnoseResponse = JSON.parseObject(JSON.toJSONString(responseData.getData()), new com.alibaba.fastjson.TypeReference<CDSSDiagnoseResponse>() {});
            return ResponseData.success(cdssDiagnoseResponse);
        }
        return ResponseData.success();
    }

    /**
     * 组装就诊信息及诊断
     */
    private static QueryVisitInformationVo getQueryVisitInformationVo(OutMedicalRecord outMedicalRecord,
                                                                     List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses) {
        // Only the DIAGNOSIS group of the typed map is exposed. cTime takes the record's creation
        // time.
        QueryVisitInformationVo queryVisitInformationVo = new QueryVisitInformationVo();
        BeanUtils.copyProperties(outMedicalRecord, queryVisitInformationVo);
        Map<Integer, List<Out_DiagnosisDto>> diagnosisDtoMap = OutMedicalDiagnosisTypeEnum.getDiagnosisListMap(outMedicalRecordDiagnoses);
        queryVisitInformationVo.setCTime(outMedicalRecord.getCreateTime());
        queryVisitInformationVo.setDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
        return queryVisitInformationVo;
    }

    /**
     * Copies the record onto an OutPatientHealthRecordDto, uses its update id and name as
     * operator, and passes it on. On the creation path only create fields are set, so the operator
     * goes out empty.
     */
    @Async
    public void updatePatientHealthRecords(OutMedicalRecord outMedicalRecord) {
        OutPatientHealthRecordDto recordDto = new OutPatientHealthRecordDto();
        BeanUtils.copyProperties(outMedicalRecord, recordDto);
        recordDto.setOperator(outMedicalRecord.getUpdateId());
        recordDto.setOperatorName(outMedicalRecord.getUpdateName());
        outPatientHealthRecordService.updatePatientHealthRecords(recordDto);
    }

    /**
     * Turns the request's three diagnosis lists into OutMedicalRecordDiagnosis rows. Each row is
     * tagged with tenant, patient, outpatient number and the type of its list: diagnosis,
     * insurance or special outpatient disease. The combined list goes to the diagnosis service and
     * is published as a patient-archive message. When all three lists are empty nothing is stored
     * or sent.
     */
    @Async
    public void updateMedicalRecordDiagnosis(Integer tenantId, Integer patientId, String outpatientNo, UpdateOutpatientMedicalRecords parameter) {
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnosisList = new ArrayList<>();
        // Each key is one of the request's lists, and its value is the diagnosis type code its
        // rows are stored under.
        Map<List<Out_DiagnosisDto>, Integer> diagnosisMap = new HashMap<>();
        diagnosisMap.put(parameter.getDiagnosis(), OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue());
        diagnosisMap.put(parameter.getHsDiagnosis(), OutMedicalDiagnosisTypeEnum.MEDICAL_INSURANCE_DIAGNOSIS.getValue());
        diagnosisMap.put(parameter.getCdDiagnosis(), OutMedicalDiagnosisTypeEnum.DIAGNOSIS_OF_MENTE.getValue());
        for (Map.Entry<List<Out_DiagnosisDto>, Integer> entry : diagnosisMap.entrySet()) {
            List<Out_DiagnosisDto> diagnoses = entry.getKey();
            int medicalDiagnosisType = entry.getValue();
            if (!CollectionUtils.isEmpty(diagnoses)) {
                // Request DTO fields are copied by name, then the visit keys and the type override
                // anything the DTO carried.
                List<OutMedicalRecordDiagnosis> collect = diagnoses.stream().map(diagnosisDto -> {
                    OutMedicalRecordDiagnosis diagnosis = new OutMedicalRecordDiagnosis();
                    BeanUtils.copyProperties(diagnosisDto, diagnosis);
                    diagnosis.setTenantId(tenantId);
                    diagnosis.setPatientId(patientId);
                    diagnosis.setOutpatientNo(outpatientNo);
                    diagnosis.setMedicalDiagnosisType(medicalDiagnosisType);
                    return diagnosis;
                }).collect(Collectors.toList());
                outMedicalRecordDiagnosisList.addAll(collect);
            }
        }
        if (!CollectionUtils.isEmpty(outMedicalRecordDiagnosisList)) {
            // The service receives the full list for the visit; how existing rows are replaced is
            // decided inside it.
            outMedicalRecordDiagnosisService.updateMedicalRecordDiagnosis(tenantId, patientId, outpatientNo, outMedicalRecordDiagnosisList);

            try {
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patientEntity = new PatientEntity();
                // Every row carries the same patient id, so the first row's id serves for the
                // message.
                patientEntity.setId(outMedicalRecordDiagnosisList.get(0).getPatientId());
                for (OutMedicalRecordDiagnosis outMedicalRecordDiagnosis : outMedicalRecordDiagnosisList) {
                    //是否疑似诊断
                    Integer isSuspected = outMedicalRecordDiagnosis.getIsSusiected();
                    //诊断方式 1,中医 2,西医
                    Integer diagnosticType = outMedicalRecordDiagnosis.getDiagnosticType();
                    //诊断类型 1,诊断 2,医保诊断 3,门特病诊断
                    Integer medicalDiagnosisType = outMedicalRecordDiagnosis.getMedicalDiagnosisType();

                    // Labels are added after the service call, on the same row objects, and only
                    // shape the message body. Codes outside the listed cases leave the name unset.
                    if (medicalDiagnosisType != null) {
                        switch (medicalDiagnosisType) {
                            case 1:
                                outMedicalRecordDiagnosis.setMedicalDiagnosisTypeName("诊断");
                                break;
                            case 2:
                                outMedicalRecordDiagnosis.setMedicalDiagnosisTypeName("医保诊断");
                                break;
                            case 3:
                                outMedicalRecordDiagnosis.setMedicalDiagnosisTypeName("门特病诊断");
                                break;
                        }
                    }

                    if (diagnosticType != null) {
                        switch (diagnosticType) {
                            case 1:
                                outMedicalRecordDiagnosis.setDiagnosticTypeName("中医");
                                break;
                            case 2:
                                outMedicalRecordDiagnosis.setDiagnosticTypeName("西医");
                                break;
                        }
                    }

                    if (isSuspected != null) {
                        switch (isSuspected) {
                            case 0:
                                outMedicalRecordDiagnosis.setIsSusiectedName("否");
                                break;
                            case 1:
                                outMedicalRecordDiagnosis.setIsSusiectedName("是");
                                break;
                        }
                    }
                }

                // The diagnosis list goes into medicalRecordDiagnosisList, so this message carries
                // no medical record, only diagnoses.
                patientEntity.setMedicalRecordDiagnosisList(outMedicalRecordDiagnosisList);
                list.add(patientEntity);
                String uuid = UUIDUtils.getRandom(15, true);
                String msg = JSONObject.toJSONString(list);
                // Asynchronous send on the same topic and tag as the record messages. The callback
                // only logs, and errors while building are printed and swallowed below.
                rocketMQProducer.asyncSendCallbackTimeoutLevel(patientTopic, "TAG3", msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        logger.info("rocketMQ[发送【患者档案】异步消息]成功 \n" + sendResult);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        logger.info("rocketMQ[发送【患者档案】异步消息]失败 \n" + throwable);
                    }
                }, 5000, 1, uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills a record view from its diagnosis rows. It groups them by type into the diagnosis,
     * hsDiagnosis and cdDiagnosis lists, and joins every distinct non-empty text from the three
     * text fields into allDiagnosisValue. The joined order follows HashSet iteration, not row
     * order. Example: texts A, B and A again give A,B in some order. With no text at all,
     * allDiagnosisValue is left untouched.
     */
    private static void supplementaryMedicalRecords(List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses, QueryOutpatientMedicalRecordsVo queryOutpatientMedicalRecordsVo) {
        Map<Integer, List<Out_DiagnosisDto>> diagnosisDtoMap = OutMedicalDiagnosisTypeEnum.getDiagnosisListMap(outMedicalRecordDiagnoses);
        //提取全部诊断值的参数集合
        Set<String> allDiagnosisValueSet = new HashSet<>();
        outMedicalRecordDiagnoses.forEach(x -> {
            if (StringUtils.isNotEmpty(x.getDiagnosis())) {
                allDiagnosisValueSet.add(x.getDiagnosis());
            }
            if (StringUtils.isNotEmpty(x.getHsDiagnosis())) {
                allDiagnosisValueSet.add(x.getHsDiagnosis());
            }
            if (StringUtils.isNotEmpty(x.getCdDiagnosis())) {
                allDiagnosisValueSet.add(x.getCdDiagnosis());
            }
        });
        if (allDiagnosisValueSet.size() > 0) {
            String collect = String.join(",", allDiagnosisValueSet);
            queryOutpatientMedicalRecordsVo.setAllDiagnosisValue(collect);
        }
        queryOutpatientMedicalRecordsVo.setDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
        queryOutpatientMedicalRecordsVo.setHsDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.MEDICAL_INSURANCE_DIAGNOSIS.getValue()));
        queryOutpatientMedicalRecordsVo.setCdDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS_OF_MENTE.getValue()));
    }

    /**
     * 病历实体转为病历视图，历史类字段由 JSON 解析
     */
    private static QueryOutpatientMedicalRecordsVo getQueryOutpatientMedicalRecordsVo(OutMedicalRecord outMedicalRecord) {
        QueryOutpatientMedicalRecordsVo queryOutpatientMedicalRecordsVo = new QueryOutpatientMedicalRecordsVo();
        BeanUtils.copyProperties(outMedicalRecord, queryOutpatientMedicalRecordsVo);
        // The entity id is exposed under the name outMedicalRecordId.
        queryOutpatientMedicalRecordsVo.setOutMedicalRecordId(outMedicalRecord.getId());
        queryOutpatientMedicalRecordsVo.setMedicalHistory(outMedicalRecord.getMedicalHistory());
        queryOutpatientMedicalRecordsVo.setAllergyHistoryText(outMedicalRecord.getAllergyHistoryText());
        queryOutpatientMedicalRecordsVo.setSourceHospital(outMedicalRecord.getSourceHospital());
        queryOutpatientMedicalRecordsVo.setSourceDoctor(outMedicalRecord.getSourceDoctor());
        // The four list histories are JSON arrays and smoking and drinking are single JSON
        // objects, the same shapes getOutMedicalRecord writes. Text that is not valid JSON makes
        // fastjson throw.
        queryOutpatientMedicalRecordsVo.setDiseaseHistory(JSON.parseArray(outMedicalRecord.getDiseaseHistory(), Out_PastHistoryDto.class));
        queryOutpatientMedicalRecordsVo.setSurgicalHistory(JSON.parseArray(outMedicalRecord.getSurgicalHistory(), Out_PastHistoryDto.class));
        queryOutpatientMedicalRecordsVo.setAllergyHistory(JSON.parseArray(outMedicalRecord.getAllergyHistory(), Out_AllergyHistoryDto.class));
        queryOutpatientMedicalRecordsVo.setFamilyHistory(JSON.parseArray(outMedicalRecord.getFamilyHistory(), Out_FamilyHistoryDto.class));
        queryOutpatientMedicalRecordsVo.setSmokingHistory(JSON.parseObject(outMedicalRecord.getSmokingHistory(), Out_PersonalHistoryDto.class));
        queryOutpatientMedicalRecordsVo.setDrinkingHistroy(JSON.parseObject(outMedicalRecord.getDrinkingHistroy(), Out_PersonalHistoryDto.class));
        return queryOutpatientMedicalRecordsVo;
    }

    /**
     * 修改参数转为病历实体，历史类字段序列化为 JSON
     */
    private static OutMedicalRecord getOutMedicalRecord(UpdateOutpatientMedicalRecords parameter) {
        OutMedicalRecord outMedicalRecord = new OutMedicalRecord();
        BeanUtils.copyProperties(parameter, outMedicalRecord);
        // The operator goes into the update fields only; create fields stay as copied.
        outMedicalRecord.setUpdateId(parameter.getOperatorId());
        outMedicalRecord.setUpdateName(parameter.getOperatorName());
        // A missing or empty history list is stored as null rather than as an empty JSON array.
        // Object-valued histories become null only when absent.
        outMedicalRecord.setDiseaseHistory(ObjectUtils.isEmpty(parameter.getDiseaseHistory()) ? null : JSON.toJSONString(parameter.getDiseaseHistory()));
        outMedicalRecord.setSurgicalHistory(ObjectUtils.isEmpty(parameter.getSurgicalHistory()) ? null : JSON.toJSONString(parameter.getSurgicalHistory()));
        outMedicalRecord.setAllergyHistory(ObjectUtils.isEmpty(parameter.getAllergyHistory()) ? null : JSON.toJSONString(parameter.getAllergyHistory()));
        outMedicalRecord.setFamilyHistory(ObjectUtils.isEmpty(parameter.getFamilyHistory()) ? null : JSON.toJSONString(parameter.getFamilyHistory()));
        outMedicalRecord.setSmokingHistory(ObjectUtils.isEmpty(parameter.getSmokingHistory()) ? null : JSON.toJSONString(parameter.getSmokingHistory()));
        outMedicalRecord.setDrinkingHistroy(ObjectUtils.isEmpty(parameter.getDrinkingHistroy()) ? null : JSON.toJSONString(parameter.getDrinkingHistroy()));
        outMedicalRecord.setMedicalHistory(parameter.getMedicalHistory());
        outMedicalRecord.setAllergyHistoryText(parameter.getAllergyHistoryText());
        return outMedicalRecord;
    }

    /**
     * Starts from the record's properties and then takes the registration-side fields from the
     * admission: queue number, outpatient and insurance types, phone, gender, age, doctor, times,
     * card number and insuplcAdmdvs. The admission status goes to admissionStatus, so it stays
     * separate from the record's own status.
     */
    private static QueryOutpatientInfomationVo buildOutpatientInformation(OutMedicalRecord outMedicalRecord, AdmissionEntity admissionEntity) {

        QueryOutpatientInfomationVo queryOutpatientInfomationVo = new QueryOutpatientInfomationVo();
        BeanUtils.copyProperties(outMedicalRecord,queryOutpatientInfomationVo);
        queryOutpatientInfomationVo.setOutMedicalRecordId(outMedicalRecord.getId());
        queryOutpatientInfomationVo.setWaitNo(admissionEntity.getWaitNo());
        queryOutpatientInfomationVo.setOutpatientType(admissionEntity.getOutpatientType());
        queryOutpatientInfomationVo.setMedicalOutpatientType(admissionEntity.getMedicalOutpatientType());
        queryOutpatientInfomationVo.setPhone(admissionEntity.getPhone());
        queryOutpatientInfomationVo.setGender(admissionEntity.getPatientSex());
        queryOutpatientInfomationVo.setAge(admissionEntity.getPatientAge());
        queryOutpatientInfomationVo.setAdmissionStatus(admissionEntity.getStatus());
        queryOutpatientInfomationVo.setMedicalType(admissionEntity.getMedicalType());
        queryOutpatientInfomationVo.setDoctorName(admissionEntity.getDoctorName());
        queryOutpatientInfomationVo.setRegTime(admissionEntity.getRegTime());
        queryOutpatientInfomationVo.setVisitTime(admissionEntity.getVisitTime());
        queryOutpatientInfomationVo.setPatientCardNo(admissionEntity.getPatientCardNo());
        queryOutpatientInfomationVo.setInsuplcAdmdvs(admissionEntity.getInsuplcAdmdvs());
        return queryOutpatientInfomationVo;
    }

    /**
     * Returns the visit's NORMAL record, limited to the columns from getOutpatientInformation(),
     * and creates it when absent. A new record is filled from the admission and the operator,
     * typed MEDICAL_RECORD, inserted, published as a patient-archive message and passed to
     * updatePatientHealthRecords. An existing record comes back with no write.
     */
    private OutMedicalRecord CheckOutpatientInformation(OutpatientInfomationDto queryParameter, AdmissionEntity admissionEntity) {
        QueryWrapper<OutMedicalRecord> queryWrapper = new QueryWrapper<>();
        queryWrapper.select(OutMedicalRecord.getOutpatientInformation());
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("tenant_id", queryParameter.getTenantId());
        queryWrapper.eq("outpatient_no", queryParameter.getOutpatientNo());
        OutMedicalRecord outMedicalRecord = outMedicalRecordMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outMedicalRecord)) {
            // The new record holds only identity, department and doctor fields. Clinical fields
            // stay empty until updateOutpatientMedicalRecords saves them.
            outMedicalRecord = new OutMedicalRecord();
            outMedicalRecord.setCreateId(queryParameter.getOperatorId());
            outMedicalRecord.setCreateName(queryParameter.getOperatorName());
            outMedicalRecord.setTenantId(queryParameter.getTenantId());
            outMedicalRecord.setPatientId(admissionEntity.getPatientId());
            outMedicalRecord.setPatientName(admissionEntity.getPatientName());
            outMedicalRecord.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
            outMedicalRecord.setPatientCardNo(admissionEntity.getPatientCardNo());
            outMedicalRecord.setDeptId(admissionEntity.getDeptId());
            outMedicalRecord.setDeptName(admissionEntity.getDeptName());
            outMedicalRecord.setDoctorId(admissionEntity.getDoctorId());
            outMedicalRecord.setDoctorName(admissionEntity.getDoctorName());
            outMedicalRecord.setOutpatientNo(admissionEntity.getOutpatientNo());
            outMedicalRecord.setStatus(OutpatientDataStatusEnum.NORMAL.getStringValue());
            //就诊卡号
            outMedicalRecord.setPatientCardNo(admissionEntity.getPatientCardNo());
            //病历号
            outMedicalRecord.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
            outMedicalRecord.setType(OutMedicalRecordTypeEnum.MEDICAL_RECORD.getValue());
            // The insert runs before the message is built, so if it throws no message is sent and
            // the exception leaves this method.
            outMedicalRecordMapper.insert(outMedicalRecord);
            //新建病历后同步患者档案
            try {
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patientEntity = new PatientEntity();
                patientEntity.setId(outMedicalRecord.getPatientId());
                //1，本人， 2，其它
                Integer narrator = outMedicalRecord.getNarrator();
                //1,病历 2,病程
                Integer type = outMedicalRecord.getType();
                //1,空腹 2,早餐后 3,午餐前 4,午餐后 5,晚餐前 6,晚餐后 7,睡前
                //1,"起床1小时", 2,"午餐后"   3,"晚餐后"  4,"入睡前"  5,"其它"
                String bloodType = outMedicalRecord.getBloodType();
                String bloodPressureType = outMedicalRecord.getBloodPressureType();
                //状态，0作废，1正常
                String status = outMedicalRecord.getStatus();
                String recordType = outMedicalRecord.getRecordType();
                // A brand-new record sets only status and type among these codes, so those two are
                // the only labels that can be filled here.
                if (StringUtils.isNotBlank(recordType)) {
                    switch (recordType) {
                        case "1":
                            outMedicalRecord.setRecordTypeName("电话");
                            break;
                        case "2":
                            outMedicalRecord.setRecordTypeName("短信");
                            break;
                        case "3":
                            outMedicalRecord.setRecordTypeName("微信");
                            break;
                        case "4":
                            outMedicalRecord.setRecordTypeName("其他");
                            break;
                    }
                }
                if (StringUtils.isNotBlank(status)) {
                    switch (status) {
                        case "1":
                            outMedicalRecord.setStatusName("正常");
                            break;
                        case "0":
                            outMedicalRecord.setStatusName("作废");
                            break;
                    }
                }
                if (StringUtils.isNotBlank(bloodPressureType)) {
                    switch (bloodPressureType) {
                        case "1":
                            outMedicalRecord.setBloodPressureTypeName("起床1小时");
                            break;
                        case "2":
                            outMedicalRecord.setBloodPressureTypeName("午餐后");
                            break;
                        case "3":
                            outMedicalRecord.setBloodPressureTypeName("晚餐后");
                            break;
                        case "4":
                            outMedicalRecord.setBloodPressureTypeName("入睡前");
                            break;
                        case "5":
                            outMedicalRecord.setBloodPressureTypeName("其它");
                            break;
                    }
                }
                if (StringUtils.isNotBlank(bloodType)) {
                    switch (bloodType) {
                        case "1":
                            outMedicalRecord.setBloodTypeName("空腹");
                            break;
                        case "2":
                            outMedicalRecord.setBloodTypeName("早餐后");
                            break;
                        case "3":
                            outMedicalRecord.setBloodTypeName("午餐前");
                            break;
                        case "4":
                            outMedicalRecord.setBloodTypeName("午餐后");
                            break;
                        case "5":
                            outMedicalRecord.setBloodTypeName("晚餐前");
                            break;
                        case "6":
                            outMedicalRecord.setBloodTypeName("晚餐后");
                            break;
                        case "7":
                            outMedicalRecord.setBloodTypeName("睡前");
                            break;
                    }
                }
                if (narrator != null) {
                    switch (narrator) {
                        case 1:
                            outMedicalRecord.setNarratorStr("本人");
                            break;
                        case 2:
                            outMedicalRecord.setNarratorStr("其他");
                            break;
                    }
                }
                if (type != null) {
                    switch (type) {
                        case 1:
                            outMedicalRecord.setTypeName("病历");
                            break;
                        case 2:
                            outMedicalRecord.setTypeName("病程");
                            break;
                    }
                }
                List<OutMedicalRecord> medicalRecordList = new ArrayList<>();
                medicalRecordList.add(outMedicalRecord);
                patientEntity.setMedicalRecordList(medicalRecordList);
                list.add(patientEntity);
                // A new random key is generated for the creation message, as for the update
                // messages.
                String uuid = UUIDUtils.getRandom(15, true);
                String msg = JSONObject.toJSONString(list);
                // Asynchronous send; a failure is logged by the callback and does not undo the
                // insert above.
                rocketMQProducer.asyncSendCallbackTimeoutLevel(patientTopic, "TAG3", msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        logger.info("rocketMQ[发送【患者档案】异步消息]成功 \n" + sendResult);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        logger.info("rocketMQ[发送【患者档案】异步消息]失败 \n" + throwable);
                    }
                }, 5000, 1,uuid);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Runs only on the creation path, with the freshly inserted record and its labels.
            updatePatientHealthRecords(outMedicalRecord);
        }
        return outMedicalRecord;
    }

    public OutMedicalRecordServiceImpl(RocketMQProducer rocketMQProducer) {
        this.rocketMQProducer = rocketMQProducer;
    }
}
