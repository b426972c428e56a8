package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.prescription.VoidPrescriptionDto;
import com.eltavel.outpatient.api.enums.DrugPropertiesEnum;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionRecord;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.util.BeanUtil;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicineDrugsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutItemMaterialRelationMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrintRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrintTimeRecordMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.HsPrescriptionUploadService;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutMedicalRecordService;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;
import com.eltavel.outpatient.web.service.OutPrescriptionRecordService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.eltavel.outpatient.web.service.PatientService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    public static final int ZERO = 0;

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);

    private static final String patientPaymentTopic = "rocketMQ-out-patientPaymentTopic";

    private static final String prescriptionDetailTopic = "rocketMQ-out-prescriptionDetailTopic";

    private final RocketMQProducer rocketMQProducer;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private OutPrintTimeRecordMapper outPrintTimeRecordMapper;

    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    @Autowired
    private OutPrescriptionDrugService outPrescriptionDrugService;

    @Autowired
    private OutPrescriptionRecordService outPrescriptionRecordService;

    @Autowired
    private HsPrescriptionUploadService hsPrescriptionUploadService;

    @Autowired
    private OutOrderService outOrderService;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;

    @Autowired
    private PatientService patientService;

    @Autowired
    private OutMedicalRecordService outMedicalRecordService;

    @Autowired
    private OutPrintRecordMapper outPrintRecordMapper;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private OutItemMaterialRelationMapper outItemMaterialRelationMapper;

    @Resource
    private OutPrescriptionRecordMapper outPrescriptionRecordMapper;

    @Resource
    private OutTreatmentItemsMapper outTreatmentItemsMapper;

    @Value("${remote.rationalDrugUseUrl}")
    private String rationalDrugUseUrl;

    @Value("${dh.push.prescription}")
    private String pushUrl;

    @Value("${remote.invokeFlag}")
    private boolean invokeFlag;

    @Value("${remote.wechatPushUrl}")
    private String wechatPushUrl;

    @Value("${remote.onlinePresUrl}")
    private String onlinePresUrl;

    @Autowired
    private CommonRequest commonRequest;

    @Autowired
    private HisManage hisManage;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

    @Resource
    private OutOrderPaymentMapper outOrderPaymentMapper;

    /**
     * 按日期作废处方
     *
     * @param dto 作废条件
     */
    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public void voidPrescriptionByDate(VoidPrescriptionDto dto) {
        //查询作废处方
        List<OutPrescriptionDrug> voidPrescDrugList = outPrescriptionDrugMapper.selectVoidPrescList(dto);
        if (!voidPrescDrugList.isEmpty()) {
            Map<String, List<OutPrescriptionDrug>> voidPrescDrugMap = voidPrescDrugList.stream().collect(Collectors.groupingBy(OutPrescriptionDrug::getPrescriptionNo));
            List<String> prescNos = voidPrescDrugList.stream().map(OutPrescriptionDrug::getPrescriptionNo).distinct().collect(Collectors.toList());
            //查询对应处方
            LambdaQueryWrapper<OutPrescription> outPrescQuery = Wrappers.<OutPrescription>lambdaQuery();
            outPrescQuery.eq(dto.getTenantId() != null, OutPrescription::getTenantId, dto.getTenantId());
            outPrescQuery.in(OutPrescription::getPrescriptionNo, prescNos);
            //常规处方
            outPrescQuery.eq(OutPrescription::getPrescriptionClassifyType, PrescriptionClassifyTypeEnum.NORMAL.getValue());
            //状态为正常或登记的处方
            outPrescQuery.and((i) -> i.eq(OutPrescription::getPrescriptionStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue()).or().eq(OutPrescription::getPrescriptionStatus, PrescriptionStatusEnum.STATUS_FILE.getValue()));
            List<OutPrescription> outPrescList = outPrescriptionMapper.selectList(outPrescQuery);
            if (!outPrescList.isEmpty()) {
                List<String> outpatientNos = outPrescList.stream().map(OutPrescription::getOutpatientNo).distinct().collect(Collectors.toList());
                LambdaQueryWrapper<AdmissionEntity> admissionQuery = Wrappers.<AdmissionEntity>lambdaQuery();
                admissionQuery.eq(dto.getTenantId() != null, AdmissionEntity::getTenantId, dto.getTenantId());
                admissionQuery.in(AdmissionEntity::getOutpatientNo, outpatientNos);
                List<AdmissionEntity> admissionList = admissionMapper.selectList(admissionQuery);
                Map<String, AdmissionEntity> admissionMap = admissionList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));
                for (OutPrescription outPresc : outPrescList) {
                    List<OutPrescriptionDrug> outPrescriptionDrugs = voidPrescDrugMap.get(outPresc.getPrescriptionNo());
                    //修改订单状态
                    OutOrder outOrder = new OutOrder();
                    outOrder.setId(outPrescriptionDrugs.get(0).getOutOrderId());
                    outOrder.setStatus(PaymentRecordsStatusEnum.STATUS_EXPIRED.getValue());
                    outOrderMapper.updateById(outOrder);
                    //修改处方状态为已作废
                    OutPrescription updatePresc = new OutPrescription();
                    updatePresc.setId(outPresc.getId());
                    updatePresc.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_VOID.getValue());
                    //作废人ID
                    updatePresc.setUpdateId(1);
                    outPrescriptionMapper.updateById(updatePresc);
                    //组装处方详情消息
                    List<PatientEntity> list = new ArrayList<>();
                    PatientEntity patient = new PatientEntity();
                    OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getId, updatePresc.getId()));
                    outPrescription.setId(outPresc.getId());
                    outPrescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_VOID.getValue());
                    //作废人ID
                    outPrescription.setUpdateId(1);
                    patient.setId(outPrescription.getPatientId());
                    List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
                    WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
                    BeanUtils.copyProperties(outPrescription, prescriptionsVo);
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
                            default:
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
                            default:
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
                            default:
                        }
                    }
                    //处方药品 1.院内，2.院外
                    if (pharmacy != null) {
                        switch (pharmacy) {
                            case 1:
                                prescriptionsVo.setPharmacyName("院内");
                                break;
                            case 2:
                                prescriptionsVo.setPharmacyName("院外");
                                break;
                            default:
                        }
                    }
                    //处方审核：1通过，2不通过
                    if (prescriptionAuditStatus != null) {
                        switch (prescriptionAuditStatus) {
                            case 1:
                                prescriptionsVo.setPrescriptionAuditStatusName("通过");
                                break;
                            case 2:
                                prescriptionsVo.setPrescriptionAuditStatusName("不通过");
                                break;
                            default:
                        }
                    }
                    //处方来源 1.线下，2.线上
                    if (StringUtil.isNotBlank(source)) {
                        switch (source) {
                            case "1":
                                prescriptionsVo.setSourceName("线下");
                                break;
                            case "2":
                                prescriptionsVo.setSourceName("线上");
                                break;
                            default:
                        }
                    }
                    //处方状态名称
                    prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));
                    //合理用药状态  1.合理  2.不合理
                    if (rationalMedicationStatus != null) {
                        switch (rationalMedicationStatus) {
                            case 1:
                                prescriptionsVo.setRationalMedicationStatusName("合理");
                                break;
                            case 2:
                                prescriptionsVo.setRationalMedicationStatusName("不合理");
                                break;
                            default:
                        }
                    }

                    List<WesternMedicineDrugsVo> drugsVoList = BeanUtil.copyList(outPrescriptionDrugs, WesternMedicineDrugsVo.class);
                    for (WesternMedicineDrugsVo westernMedicineDrugsVo : drugsVoList) {
                        String drugProperties = westernMedicineDrugsVo.getDrugProperties();
                        String dosageForm = westernMedicineDrugsVo.getDosageForm();
                        String defaultUsage = westernMedicineDrugsVo.getDefaultUsage();
                        String packSpecification = westernMedicineDrugsVo.getPackSpecification();
                        String medicalInsuranceAuditFlag = westernMedicineDrugsVo.getMedicalInsuranceAuditFlag();

                        //药品属性名称
                        if (StringUtil.isNotBlank(drugProperties)) {
                            westernMedicineDrugsVo.setDrugPropertiesName(DrugPropertiesEnum.getValueEnum(drugProperties));
                        }
                        //剂型名称
                        if (StringUtil.isNotBlank(dosageForm)) {
                            SysDictValueDTO dictDto = new SysDictValueDTO();
                            dictDto.setType("we_dosage_form");
                            dictDto.setValue(dosageForm);
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictDto, outPrescription.getTenantId() + "");
                            String label = pageResponseData.getData().getRecords().get(0).getLabel();
                            westernMedicineDrugsVo.setDosageFormName(label != null ? label : "");
                        }
                        //默认用法
                        if (StringUtil.isNotBlank(defaultUsage)) {
                            SysDictValueDTO dictDto = new SysDictValueDTO();
                            dictDto.setType("usage_unit");
                            dictDto.setValue(defaultUsage);
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictDto, outPrescription.getTenantId() + "");
                            String label = pageResponseData.getData().getRecords().get(0).getLabel();
                            westernMedicineDrugsVo.setDefaultUsageName(label != null ? label : "");
                        }
                        //包装规格名称
                        if (StringUtil.isNotBlank(packSpecification)) {
                            SysDictValueDTO dictDto = new SysDictValueDTO();
                            dictDto.setType("we_pack_units");
                            dictDto.setValue(packSpecification);
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictDto, outPrescription.getTenantId() + "");
                            String label = pageResponseData.getData().getRecords().get(0).getLabel();
                            westernMedicineDrugsVo.setPackSpecificationName(label != null ? label : "");
                        }
                        //是否符合医保审核：1通过，2未通过
                        if (StringUtil.isNotBlank(medicalInsuranceAuditFlag)) {
                            switch (medicalInsuranceAuditFlag) {
                                case "1":
                                    westernMedicineDrugsVo.setMedicalInsuranceAuditFlagName("通过");
                                    break;
                                case "2":
                                    westernMedicineDrugsVo.setMedicalInsuranceAuditFlagName("未通过");
                                    break;
                                default:
                            }
                        }
                    }
                    prescriptionsVo.setDrugList(drugsVoList);
                    voList.add(prescriptionsVo);
                    patient.setPrescriptionsList(voList);
                    list.add(patient);
                    //发送处方详情消息
                    String msg = JSONObject.toJSONString(list);
                    String uuid = UUIDUtils.getRandom(15, true);
                    rocketMQProducer.asyncSendCallbackTimeoutLevel(prescriptionDetailTopic, "TAG5", msg, new SendCallback() {
                        @Override
                        public void onSuccess(SendResult sendResult) {
                            logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + sendResult);

                        }

                        @Override
                        public void onException(Throwable throwable) {
                            logger.info("rocketMQ[发送【门诊处方】异步消息]失败 \n" + throwable);
                        }
                    }, 5000, 1, uuid);

                    //通知药房更新药品出库状态
                    outPrescriptionDrugService.sysDrugPharmacyOutUpdateStatus(outPresc.getLnventoryNumber(), outPrescriptionDrugs.get(0).getPharmacyId(), "3", outPresc.getTenantId());
                    //新增处方操作流水
                    OutPrescriptionRecord outPrescRecordEntity = new OutPrescriptionRecord();
                    outPrescRecordEntity.setInspectId(1);
                    outPrescRecordEntity.setInspect("超级管理员");
                    outPrescRecordEntity.setOperatorId(1);
                    outPrescRecordEntity.setOperator("超级管理员");
                    outPrescRecordEntity.setTenantId(outPresc.getTenantId());
                    outPrescRecordEntity.setPrescriptionNo(outPresc.getPrescriptionNo());
                    outPrescRecordEntity.setOperationRemark(OutPrescriptionRecordEnum.PRESCRIPTION_VOID.getOperationDescription());
                    outPrescRecordEntity.setOperationDescription(OutPrescriptionRecordEnum.PRESCRIPTION_VOID.getDesc());
                    outPrescRecordEntity.setOperationResult(OutPrescriptionRecordEnum.PRESCRIPTION_VOID.getOperationDescription());
                    outPrescRecordEntity.setOperationTime(new Date());
                    outPrescriptionRecordMapper.insert(outPrescRecordEntity);
                    //通知合理用药撤回
                    AdmissionEntity admission = admissionMap.get(outPresc.getOutpatientNo());
                    deleteRationDrugUse(outPresc, outPrescriptionDrugs, admission);
                }
            }
        }
    }
}
