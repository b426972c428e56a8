package com.eltavel.outpatient.web.service.impl;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.DrugPropertiesEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.util.BeanUtil;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicineDrugsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {


    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    private  final RocketMQProducer rocketMQProducer;
    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutPrescriptionDrugService outPrescriptionDrugService;
    @Autowired
    private OutOrderService outOrderService;
    @Autowired
    private SysServiceFeign sysServiceFeign;
    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;


    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);


    private void insertPrescription(String drugsType, SavePrescriptionDto parameter, AdmissionEntity admissionEntity) {
        log.debug("保存处方-->新增处方[开始]");
        String prescriptionNo = UUIDUtils.getPrescriptionNo();
        String lnventoryNumber = "";
        log.debug("保存处方-->生成的处方编号:{}", prescriptionNo);
        parameter.setPrescriptionNo(prescriptionNo);
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.updatePrescriptionDrugs(parameter);
        log.debug("保存处方-->处方药品更新完成-删除旧数量{}-->>处方编号:{}", outPrescriptionDrugs.size(), prescriptionNo);
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
            lnventoryNumber = outPrescriptionDrugService.deductionOfDrugInventoryQuantity(parameter);
            log.debug("保存处方-->新增处方-->>扣除库存ID{}", lnventoryNumber);
        }
        OutPrescription prescription = assembleInsertPrescription(parameter, admissionEntity, prescriptionNo, lnventoryNumber);
        prescription.setNanhuaType(0);
        int size=outPrescriptionMapper.insert(prescription);
        log.debug("保存处方-->新增处方[结束]=数量{}", size);
        try {
            OutPrescription outPrescription=outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                    .eq(OutPrescription::getPrescriptionNo,prescription.getPrescriptionNo()));
            prescription.setId(outPrescription.getId());
            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patient = new PatientEntity();
            patient.setId(prescription.getPatientId());
            List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
            WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
            BeanUtils.copyProperties(prescription,prescriptionsVo);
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
            if (insurancePrescriptionType != null){
                switch (insurancePrescriptionType){
                    case 1: prescriptionsVo.setInsurancePrescriptionTypeName("普通处方");break;
                    case 2: prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方");break;
                    default:break;
                }
            }
            if (isInsurancePrescription != null){
                switch (isInsurancePrescription){
                    case 1: prescriptionsVo.setIsInsurancePrescriptionName("否");break;
                    case 2: prescriptionsVo.setIsInsurancePrescriptionName("是");break;
                    default:break;
                }
            }
            if (isDecoction != null){
                switch (isDecoction){
                    case 1: prescriptionsVo.setIsDecoctionName("否");break;
                    case 2: prescriptionsVo.setIsDecoctionName("是");break;
                    default:break;
                }
            }
            if (pharmacy != null){
                switch (pharmacy){
                    case 1: prescriptionsVo.setPharmacyName("院内");break;
                    case 2: prescriptionsVo.setPharmacyName("院外");break;
                    default:break;
                }
            }
            if (prescriptionAuditStatus != null){
                switch (prescriptionAuditStatus){
                    case 1: prescriptionsVo.setPrescriptionAuditStatusName("通过");break;
                    case 2: prescriptionsVo.setPrescriptionAuditStatusName("不通过");break;
                    default:break;
                }
            }
            if (StringUtil.isNotBlank(source)){
                switch (source){
                    case "1" : prescriptionsVo.setSourceName("线下");break;
                    case "2" : prescriptionsVo.setSourceName("线上");break;
                    default:break;
                }
            }
            prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));
            if (rationalMedicationStatus != null){
                switch (rationalMedicationStatus){
                    case 1: prescriptionsVo.setRationalMedicationStatusName("合理");break;
                    case 2: prescriptionsVo.setRationalMedicationStatusName("不合理");break;
                    default:break;
                }
            }

            List<OutPrescriptionDrug> drugList = outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                    .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionsVo.getPrescriptionNo())
                    .eq(OutPrescriptionDrug::getStatus, 1));
            List<WesternMedicineDrugsVo> drugsVoList = BeanUtil.copyList(drugList, WesternMedicineDrugsVo.class);
            for (WesternMedicineDrugsVo westernMedicineDrugsVo : drugsVoList) {
                String drugProperties = westernMedicineDrugsVo.getDrugProperties();
                String dosageForm = westernMedicineDrugsVo.getDosageForm();
                String defaultUsage = westernMedicineDrugsVo.getDefaultUsage();
                String packSpecification = westernMedicineDrugsVo.getPackSpecification();
                String medicalInsuranceAuditFlag = westernMedicineDrugsVo.getMedicalInsuranceAuditFlag();
                if (StringUtil.isNotBlank(drugProperties)) {
                    westernMedicineDrugsVo.setDrugPropertiesName(DrugPropertiesEnum.getValueEnum(drugProperties));
                }
                if (StringUtil.isNotBlank(dosageForm)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setType("we_dosage_form");
                    dto.setValue(dosageForm);
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, prescription.getTenantId() + "");
                    if (pageResponseData.getData().getRecords().size() > 0) {
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        westernMedicineDrugsVo.setDosageFormName(label != null ? label : "");
                    }
                }
                if (StringUtil.isNotBlank(defaultUsage)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setType("usage_unit");
                    dto.setValue(defaultUsage);
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, prescription.getTenantId() + "");
                    if (pageResponseData.getData().getRecords().size() > 0) {
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        westernMedicineDrugsVo.setDefaultUsageName(label != null ? label : "");
                    }
                }
                if (StringUtil.isNotBlank(packSpecification)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setType("we_pack_units");
                    dto.setValue(packSpecification);
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, prescription.getTenantId() + "");
                    if (pageResponseData.getData().getRecords().size() > 0) {
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        westernMedicineDrugsVo.setPackSpecificationName(label != null ? label : "");
                    }
                }
                if (StringUtil.isNotBlank(medicalInsuranceAuditFlag)) {
                    switch (medicalInsuranceAuditFlag) {
                        case "1":
                            westernMedicineDrugsVo.setMedicalInsuranceAuditFlagName("通过");
                            break;
                        case "2":
                            westernMedicineDrugsVo.setMedicalInsuranceAuditFlagName("未通过");
                            break;
                        default:
                            break;
                    }
                }
            }
            prescriptionsVo.setDrugList(drugsVoList);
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
        }catch (Exception e){
            e.printStackTrace();
        }
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.PUSH.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.THIRD.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
            SaveOrderDto saveOrderDto = getSaveOrderDto(parameter, admissionEntity, prescription);
            String prescriptionNo1 = saveOrderDto.getPrescriptionNo();
            if (prescriptionNo1 == null) {
                saveOrderDto.setPrescriptionNo(parameter.getPrescriptionNo());
            }
            if (PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
                saveOrderDto.setPrescriptionType("5");
                AdmissionEntity admissionEntity1=new AdmissionEntity();
                admissionEntity1.setIsDual("1");
                admissionMapper.update(admissionEntity1,Wrappers.<AdmissionEntity>lambdaUpdate()
                        .eq(AdmissionEntity::getTenantId,saveOrderDto.getTenantId())
                        .eq(AdmissionEntity::getOutpatientNo,saveOrderDto.getOutpatientNo()));
            }
            outOrderService.saveOrder(OrderTypeEnum.getEnumByDrugType(drugsType), saveOrderDto);
            log.debug("保存处方-->新增处方[订单]完成");
        }
        insertOutPrescriptionRecord(parameter.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_ISSUANCE, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
    }
}
