package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.OutMedicalDiagnosisTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.RationalDrugUseEnum;
import com.eltavel.outpatient.api.enums.YesNoEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDrugPharmacySimpleVo;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionHistoryVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicineDrugsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.github.pagehelper.PageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    private final RocketMQProducer rocketMQProducer;
    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

    @Resource
    private OutOrderPaymentMapper outOrderPaymentMapper;

    @Override
    public ResponseData deleteRationDrugUse(OutPrescription prescription, List<OutPrescriptionDrug> outPrescriptionDrugs, AdmissionEntity admissionEntity) {
        try {
            //组装
            SavePrescriptionDto savePrescriptionDto = new SavePrescriptionDto();
            BeanUtils.copyProperties(prescription, savePrescriptionDto);
            List<SavePrescriptionDrugsDto> drugList = new ArrayList<>(outPrescriptionDrugs.size());
            for (OutPrescriptionDrug outPrescriptionDrug : outPrescriptionDrugs) {
                SavePrescriptionDrugsDto drugsDto = new SavePrescriptionDrugsDto();
                BeanUtils.copyProperties(outPrescriptionDrug, drugsDto);
                drugList.add(drugsDto);
            }
            savePrescriptionDto.setDrugList(drugList);
            savePrescriptionDto.setTag(RationalDrugUseEnum.SUBMIT.getValue());
            ResponseData<String> stringResponseData = buildPrescriptionParameter(savePrescriptionDto, admissionEntity);
            if (!ResponseData.ResponseEnum.SUCCESS.getCode().equals(stringResponseData.getCode())) {
                log.info("作废处方=>合理用药接口参数组装失败:{}", stringResponseData);
            }
            //合理用药
            ResponseData<RationDrugUseVo> responseData = rationalDrugUse(stringResponseData.getData(), savePrescriptionDto.getTag());
            if (!responseData.isSuccess()) {
                log.error("作废处方=>合理用药异常:{}", JSON.toJSONString(responseData));
            }
            String rationalCode = responseData.getData().getData();
            rationalCode = StringUtil.isEmpty(rationalCode) ? "-2" : rationalCode;
            outPrescriptionMapper.updateRationCodeById(prescription.getPrescriptionNo(), YesNoEnum.DELETE.getValue(), rationalCode);
            try {
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patient = new PatientEntity();
                OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getId, prescription.getId()));
                outPrescription1.setRationalMedicationStatus(YesNoEnum.DELETE.getValue());
                outPrescription1.setRationalCode(rationalCode);
                patient.setId(outPrescription1.getPatientId());
                List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
                WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
                BeanUtils.copyProperties(outPrescription1, prescriptionsVo);
                String source = prescriptionsVo.getSource();
                Integer prescriptionStatus = prescriptionsVo.getPrescriptionStatus();
                Integer rationalMedicationStatus = prescriptionsVo.getRationalMedicationStatus();
                Integer prescriptionAuditStatus = prescriptionsVo.getPrescriptionAuditStatus();
                Integer pharmacy = prescriptionsVo.getPharmacy();
                Integer isDecoction = prescriptionsVo.getIsDecoction();
                Integer isInsurancePrescription = prescriptionsVo.getIsInsurancePrescription();
                Integer insurancePrescriptionType = prescriptionsVo.getInsurancePrescriptionType();
                Integer prescriptionType = prescriptionsVo.getPrescriptionType();
                Integer prescriptionClassifyType = prescriptionsVo.getPrescriptionClassifyType();
                prescriptionsVo.setPrescriptionClassifyTypeName(PrescriptionClassifyTypeEnum.getValueEnum(prescriptionClassifyType));
                prescriptionsVo.setPrescriptionTypeName(PrescriptionTypeEnum.getValueEnum(prescriptionType));
                if (insurancePrescriptionType != null) {
                    switch (insurancePrescriptionType) {
                        case 1:
                            prescriptionsVo.setInsurancePrescriptionTypeName("普通处方");
                            break;
                        case 2:
                            prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方");
                            break;
                    }
                }
                if (isInsurancePrescription != null) {
                    switch (isInsurancePrescription) {
                        case 1:
                            prescriptionsVo.setIsInsurancePrescriptionName("否");
                            break;
                        case 2:
                            prescriptionsVo.setIsInsurancePrescriptionName("是");
                            break;
                    }
                }
                if (isDecoction != null) {
                    switch (isDecoction) {
                        case 1:
                            prescriptionsVo.setIsDecoctionName("否");
                            break;
                        case 2:
                            prescriptionsVo.setIsDecoctionName("是");
                            break;
                    }
                }
                if (pharmacy != null) {
                    switch (pharmacy) {
                        case 1:
                            prescriptionsVo.setPharmacyName("院内");
                            break;
                        case 2:
                            prescriptionsVo.setPharmacyName("院外");
                            break;
                    }
                }
                if (prescriptionAuditStatus != null) {
                    switch (prescriptionAuditStatus) {
                        case 1:
                            prescriptionsVo.setPrescriptionAuditStatusName("通过");
                            break;
                        case 2:
                            prescriptionsVo.setPrescriptionAuditStatusName("不通过");
                            break;
                    }
                }
                if (StringUtil.isNotBlank(source)) {
                    switch (source) {
                        case "1":
                            prescriptionsVo.setSourceName("线下");
                            break;
                        case "2":
                            prescriptionsVo.setSourceName("线上");
                            break;
                    }
                }
                prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));
                if (rationalMedicationStatus != null) {
                    switch (rationalMedicationStatus) {
                        case 1:
                            prescriptionsVo.setRationalMedicationStatusName("合理");
                            break;
                        case 2:
                            prescriptionsVo.setRationalMedicationStatusName("不合理");
                            break;
                    }
                }
                voList.add(prescriptionsVo);
                patient.setPrescriptionsList(voList);
                list.add(patient);
                String msg = JSONObject.toJSONString(list);
                String uuid = UUIDUtils.getRandom(15, true);
                rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-prescriptionDetailTopic", "TAG5", msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + sendResult);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        logger.info("rocketMQ[发送【门诊处方】异步消息]失败 \n" + throwable);
                    }
                }, 5000L, 1, uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("作废处方异常=>合理用药异常:{}", e.getMessage());
        }
        return null;
    }

    /**
     * @return 西药/中成药处方列表
     */
    @Override
    public ResponseData<PageResult<PrescriptionHistoryVo>> queryHistoricalPrescriptionList(QueryHistoricalPrescriptionListDto parameter) {
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper.queryWesternMedicinePrescriptions(parameter.getTenantId(), null, parameter.getPrescriptionType(),
                parameter.getPrescribingDepartmentId(), parameter.getPrescribingDoctorId(), parameter.getPatientId(),
                parameter.getPrescriptionClassifyType(), parameter.getDeliveryStatus(), parameter.getPaymentStatus());
        PageInfo<WesternMedicinePrescriptionsVo> pageInfo = new PageInfo(prescriptionsVos);
        List<PrescriptionHistoryVo> prescriptionHistoryVos = new ArrayList<>();
        if (!CollectionUtils.isEmpty(prescriptionsVos)) {
            List<String> outpatientNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getOutpatientNo).collect(Collectors.toList());
            QueryWrapper<AdmissionEntity> admissionEntityQueryWrapper = new QueryWrapper<>();
            admissionEntityQueryWrapper.eq("tenant_id", parameter.getTenantId());
            admissionEntityQueryWrapper.in("outpatient_no", outpatientNos);
            List<AdmissionEntity> admissionEntityList = admissionMapper.selectList(admissionEntityQueryWrapper);
            Map<String, AdmissionEntity> admissionEntityMap = admissionEntityList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));
            for (WesternMedicinePrescriptionsVo prescriptions : prescriptionsVos) {
                String outpatientNo = prescriptions.getOutpatientNo();
                Integer settlementMethod = 0;
                if (StringUtils.isNotBlank(outpatientNo)) {
                    List<OutOrder> outOrders = outOrderMapper.selectList(Wrappers.<OutOrder>lambdaQuery().eq(OutOrder::getPrescriptionNo, prescriptions.getPrescriptionNo()));
                    if (outOrders != null && !outOrders.isEmpty()) {
                        List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, outOrders.get(0).getPayOrderNo()));
                        if (outOrderPayments != null && !outOrderPayments.isEmpty()) {
                            OutOrderPayment outOrderPayment = outOrderPayments.get(0);
                            settlementMethod = outOrderPayment.getSettlementMethod();
                        }
                    }
                }

                PrescriptionHistoryVo prescriptionHistoryVo = new PrescriptionHistoryVo();

                prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
                prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
                prescriptions.setMedicationTaboo(null);
                prescriptions.setMedicationTabooCode(null);
                BeanUtils.copyProperties(prescriptions, prescriptionHistoryVo);
                AdmissionEntity admissionEntity = admissionEntityMap.get(prescriptions.getOutpatientNo());
                prescriptionHistoryVo.setHospitalName(admissionEntity.getHospitalName());
                for (WesternMedicineDrugsVo westernMedicineDrugsVo : prescriptions.getDrugList()) {
                    westernMedicineDrugsVo.setSettlementMethod(settlementMethod + "");
                }

                List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(parameter.getTenantId(), admissionEntity.getPatientId(), admissionEntity.getOutpatientNo());
                if (!CollectionUtils.isEmpty(outMedicalRecordDiagnoses)) {
                    Map<Integer, List<Out_DiagnosisDto>> diagnosisDtoMap = OutMedicalDiagnosisTypeEnum.getDiagnosisListMap(outMedicalRecordDiagnoses);
                    prescriptionHistoryVo.setDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
                }
                prescriptionHistoryVos.add(prescriptionHistoryVo);
            }
        }
        //查询西药/中成药 药品库存数量
        setDrugPharmacySimpleInventory(prescriptionsVos, parameter.getTenantId());

        PageResult<PrescriptionHistoryVo> pageResult = new PageResult<>(parameter.getCurrent(), parameter.getSize());
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());
        pageResult.setRecords(prescriptionHistoryVos);
        pageResult.setCurrent(parameter.getCurrent());
        pageResult.setSize(parameter.getSize());
        return ResponseData.success(pageResult);
    }


    /**
     * 查询西药/中成药 药品库存数量
     *
     * @param list
     * @param tenantId
     */
    public void setDrugPharmacySimpleInventory(List<WesternMedicinePrescriptionsVo> list, Integer tenantId) {
        for (WesternMedicinePrescriptionsVo n : list) {
            SysEasyEntity esEntity = new SysEasyEntity();
            esEntity.setId(n.getPrescriptionNo());
            ResponseData data1 = sysServiceFeign.sysDrugPharmacyOutSelectByPrescriptionId(esEntity);
            if (!"200".equals(data1.getCode())) {
                continue;
            }
            JSONObject prescriptionJson = JSONObject.parseObject(JSONObject.toJSONString(data1.getData()), JSONObject.class);
            List<WesternMedicineDrugsVo> drugList = n.getDrugList();
            if (CollectionUtils.isEmpty(drugList)) {
                continue;
            }
            List<String> drugIds = drugList.stream().distinct().map(WesternMedicineDrugsVo::getDrugNo).collect(Collectors.toList());
            SysEasyEntity sysEasyEntity = new SysEasyEntity();
            sysEasyEntity.setIds(drugIds.toArray(new String[drugIds.size()]));
            sysEasyEntity.setWarehouse(prescriptionJson.get("outboundWarehouse").toString());
            ResponseData data = sysServiceFeign.sysDrugPharmacyOutSearchByIds(sysEasyEntity, tenantId.toString());
            ExceptionUtils.createException(log, !"200".equals(data.getCode()), data.getCode(), data.getMsg());
            List<SysDrugPharmacySimpleVo> voList = JSONObject.parseArray(JSONObject.toJSONString(data.getData()), SysDrugPharmacySimpleVo.class);
            Map<String, List<SysDrugPharmacySimpleVo>> drugMap = voList.stream().collect(Collectors.groupingBy(SysDrugPharmacySimpleVo::getDrugsId));
            for (WesternMedicineDrugsVo m : drugList) {
                List<SysDrugPharmacySimpleVo> sysDrugPharmacySimpleVos = drugMap.get(m.getDrugNo());
                if (CollectionUtils.isEmpty(sysDrugPharmacySimpleVos)) {
                    continue;
                }
                m.setActualInventory(sysDrugPharmacySimpleVos.get(0).getActualInventory());
            }
        }
    }
}
