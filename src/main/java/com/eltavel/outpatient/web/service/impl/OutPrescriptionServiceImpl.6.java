package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.DrugPropertiesEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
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
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.math.BigDecimal;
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

/**
 * 门急诊处方表(OutPrescription)service实现类
 */
@Service
public class OutPrescriptionServiceImpl  implements OutPrescriptionService {
	private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);

    private final RocketMQProducer rocketMQProducer;
    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutPrescriptionDrugService outPrescriptionDrugService;
    @Autowired
    private OutOrderService outOrderService;
	 @Autowired
	 private SysServiceFeign sysServiceFeign;
	 @Resource
	 private OutPrescriptionDrugMapper outPrescriptionDrugMapper;
    /** 日志 */
    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

    /**
     * 更新处方
     * @param parameter
     * @param AdmissionEntity
     */
    private void updatePrescription(String drugsType,SavePrescriptionDto parameter,AdmissionEntity AdmissionEntity){
        log.info("更新处方-->处方修改-->>查询处方记录：{}", JSON.toJSONString(parameter));

        String lnventoryNumber ="";
        QueryWrapper<OutPrescription> query = new QueryWrapper();
        query.eq("tenant_id",parameter.getTenantId());
        query.eq("prescription_no",parameter.getPrescriptionNo());
        query.eq("prescription_status", PrescriptionStatusEnum.STATUS_NORMAL.getValue());
        OutPrescription prescription = outPrescriptionMapper.selectOne(query);
        if (prescription ==null){
            throw new RunDisplayException("查询不到处方！");
        }
        //线上处方只允许线上来源修改
        if (SourceEnum.ONLINE.getValue().equals(prescription.getSource())){
            if (!SourceEnum.ONLINE.getValue().equals(parameter.getOperatorSource())){
                throw new RunDisplayException("抱歉，线上处方暂时无法在线下操作！");
            }
        }
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType())){
            //判断处方是否可编辑
            QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no",prescription.getPrescriptionNo());
            OutOrder order = outOrderMapper.selectOne(queryWrapper);
            if (order == null){
                throw new RunDisplayException("找不到订单!");
            }
            if (!order.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_PENDING.getValue())){
                throw new RunDisplayException("当前状态不能编辑处方!");
            }
        }
        log.debug("更新处方-->查询到处方-->>保存处方药品-获取删除的药品");
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.updatePrescriptionDrugs(parameter);
        log.info("更新处方-->更新处方-->>处方药品更新完成-删除旧数量{}-->>处方编号:{}",outPrescriptionDrugs.size(),prescription.getPrescriptionNo());
        parameter.setPrescriptionNo(prescription.getPrescriptionNo());
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType())){
            //回退库存
            outPrescriptionDrugService.returnOfDrugInventoryQuantity(parameter.getPrescriptionNo(),parameter.getDrugList().get(0).getPharmacyId(),parameter.getTenantId());
            log.debug("更新处方-->更新处方-->>回退药品库存结束");
            //扣除库存
            lnventoryNumber = outPrescriptionDrugService.deductionOfDrugInventoryQuantity(parameter);
            log.debug("更新处方-->更新处方-->>扣除库存ID{}",lnventoryNumber);
        }
        //处方保存
        assembleUpdatePrescription(parameter,prescription,lnventoryNumber);
        int size = outPrescriptionMapper.update(prescription, query);
        log.info("更新处方-->更新处方[结束]=数量{}",size);

        try {
            List<PatientEntity> list = new ArrayList<PatientEntity>();

            PatientEntity patient = new PatientEntity();
            patient.setId(prescription.getPatientId());

            List<WesternMedicinePrescriptionsVo> voList = new ArrayList<WesternMedicinePrescriptionsVo>();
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
            switch (insurancePrescriptionType == null ? 0 : insurancePrescriptionType){
                case 1 :
                    prescriptionsVo.setInsurancePrescriptionTypeName("普通处方");
                    break;
                case 2 :
                    prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方");
                    break;
            }
            switch (isInsurancePrescription == null ? 0 : isInsurancePrescription){
                case 1 :
                    prescriptionsVo.setIsInsurancePrescriptionName("否");
                    break;
                case 2 :
                    prescriptionsVo.setIsInsurancePrescriptionName("是");
                    break;
            }
            switch (isDecoction == null ? 0 : isDecoction){
                case 1 :
                    prescriptionsVo.setIsDecoctionName("否");
                    break;
                case 2 :
                    prescriptionsVo.setIsDecoctionName("是");
                    break;
            }
            switch (pharmacy == null ? 0 : pharmacy){
                case 1 :
                    prescriptionsVo.setPharmacyName("院内");
                    break;
                case 2 :
                    prescriptionsVo.setPharmacyName("院外");
                    break;
            }
            switch (prescriptionAuditStatus == null ? 0 : prescriptionAuditStatus){
                case 1 :
                    prescriptionsVo.setPrescriptionAuditStatusName("通过");
                    break;
                case 2 :
                    prescriptionsVo.setPrescriptionAuditStatusName("不通过");
                    break;
            }
            if (StringUtil.isNotBlank(source)){
                switch (source){
                    case "1" :
                        prescriptionsVo.setSourceName("线下");
                        break;
                    case "2" :
                        prescriptionsVo.setSourceName("线上");
                        break;
                }
            }
            prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));
            switch (rationalMedicationStatus == null ? 0 : rationalMedicationStatus){
                case 1 :
                    prescriptionsVo.setRationalMedicationStatusName("合理");
                    break;
                case 2 :
                    prescriptionsVo.setRationalMedicationStatusName("不合理");
                    break;
            }
            List<OutPrescriptionDrug> drugList =  outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                    .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionsVo.getPrescriptionNo())
                    .eq(OutPrescriptionDrug::getStatus, 1));
            List<WesternMedicineDrugsVo> drugsVoList = BeanUtil.copyList(drugList,WesternMedicineDrugsVo.class);
            for (WesternMedicineDrugsVo westernMedicineDrugsVo : drugsVoList) {
                String drugProperties = westernMedicineDrugsVo.getDrugProperties();
                String dosageForm = westernMedicineDrugsVo.getDosageForm();
                String defaultUsage = westernMedicineDrugsVo.getDefaultUsage();
                String packSpecification = westernMedicineDrugsVo.getPackSpecification();
                String medicalInsuranceAuditFlag = westernMedicineDrugsVo.getMedicalInsuranceAuditFlag();
                Integer isSkinTest = westernMedicineDrugsVo.getIsSkinTest();
                switch (isSkinTest == null ? 0 : isSkinTest){
                    case 1 :
                        westernMedicineDrugsVo.setIsSkinTestName("无需皮试");
                        break;
                    case 2 :
                        westernMedicineDrugsVo.setIsSkinTestName("未做");
                        break;
                    case 3 :
                        westernMedicineDrugsVo.setIsSkinTestName("已做");
                        break;
                }
                if (StringUtil.isNotBlank(drugProperties)){
                    String valueEnum = DrugPropertiesEnum.getValueEnum(drugProperties);
                    westernMedicineDrugsVo.setDrugPropertiesName(valueEnum);
                }
                SysDictValueDTO dto;
                if (StringUtil.isNotBlank(dosageForm)){
                    dto = new SysDictValueDTO();
                    dto.setType("we_dosage_form");
                    dto.setValue(dosageForm);
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, prescription.getTenantId()+"");
                    if (pageResponseData.getData().getRecords().size() > 0){
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        westernMedicineDrugsVo.setDosageFormName(label != null?label:"");
                    }
                }
                if (StringUtil.isNotBlank(defaultUsage)){
                    dto = new SysDictValueDTO();
                    dto.setType("usage_unit");
                    dto.setValue(defaultUsage);
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, prescription.getTenantId()+"");
                    if (pageResponseData.getData().getRecords().size() > 0){
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        westernMedicineDrugsVo.setDefaultUsageName(label != null?label:"");
                    }
                }
                if (StringUtil.isNotBlank(packSpecification)){
                    dto = new SysDictValueDTO();
                    dto.setType("we_pack_units");
                    dto.setValue(packSpecification);
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, prescription.getTenantId()+"");
                    if (pageResponseData.getData().getRecords().size() > 0){
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        westernMedicineDrugsVo.setPackSpecificationName(label != null?label:"");
                    }
                }
                if (StringUtil.isNotBlank(medicalInsuranceAuditFlag)){
                    switch (medicalInsuranceAuditFlag){
                        case "1"://通过
                            westernMedicineDrugsVo.setMedicalInsuranceAuditFlagName("通过");
                            break;
                        case "2"://不通过
                            westernMedicineDrugsVo.setMedicalInsuranceAuditFlagName("未通过");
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

        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType()) || PrescriptionClassifyTypeEnum.PUSH.getValue().equals(parameter.getPrescriptionClassifyType()) || PrescriptionClassifyTypeEnum.THIRD.getValue().equals(parameter.getPrescriptionClassifyType())){
            SaveOrderDto saveOrderDto = getSaveOrderDto(parameter,AdmissionEntity,prescription);
            //保存处方订单
            outOrderService.saveOrder(OrderTypeEnum.getEnumByDrugType(drugsType),saveOrderDto);
            log.debug("更新处方-->更新处方[订单]完成");
        }

        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_MODIFICATION
                , parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());

    }

    /**
     * 获取订单创建参数
     * @param parameter
     * @param AdmissionEntity
     * @param prescription
     * @return
     */
    private static SaveOrderDto getSaveOrderDto(SavePrescriptionDto parameter, AdmissionEntity AdmissionEntity, OutPrescription prescription) {
        SaveOrderDto saveOrderDto = new SaveOrderDto();
        saveOrderDto.setOperatorId(parameter.getOperatorId());
        saveOrderDto.setOperatorName(parameter.getOperatorName());
        saveOrderDto.setTenantId(parameter.getTenantId());
        saveOrderDto.setAdmissionId(AdmissionEntity.getId());
        saveOrderDto.setOutpatientNo(AdmissionEntity.getOutpatientNo());
        saveOrderDto.setPrescriptionNo(prescription.getPrescriptionNo());
        saveOrderDto.setPatientId(prescription.getPatientId());
        saveOrderDto.setPatientName(AdmissionEntity.getPatientName());
        saveOrderDto.setMedicalRecordNo(AdmissionEntity.getMedicalRecordNo());
        saveOrderDto.setOrderAmount(prescription.getTotalPrescriptionAmount());
        saveOrderDto.setActualOtherPayment(new BigDecimal("0"));
        saveOrderDto.setRegTime(AdmissionEntity.getRegTime());
        saveOrderDto.setPhone(AdmissionEntity.getPhone());
        saveOrderDto.setPatientCardNo(AdmissionEntity.getPatientCardNo());
        saveOrderDto.setSource(parameter.getSource());
        saveOrderDto.setRemark(parameter.getRemark());
        saveOrderDto.setSettleTypeCode(parameter.getSettleTypeCode());
        saveOrderDto.setSettleTypeName(parameter.getSettleTypeName());
        return saveOrderDto;
    }
}
