package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.StrUtil;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.pay.CheckItemStatusDto;
import com.eltavel.outpatient.api.dto.prescription.GetDrugStatusDto;
import com.eltavel.outpatient.api.dto.treatment.GetTreatmentItemStatusDto;
import com.eltavel.outpatient.api.enums.DrugStatusEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.TreatmentItemStatusEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.vo.pay.CheckItemStatusVo;
import com.eltavel.outpatient.api.vo.prescription.GetDrugStatusVo;
import com.eltavel.outpatient.api.vo.treatment.GetTreatmentItemStatusVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutEtubePatientDossierMapper;
import com.eltavel.outpatient.data.repository.OutEtubePatientInfoMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoDetailMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutIcdItemMapper;
import com.eltavel.outpatient.data.repository.OutMedicalRecordDiagnosisMapper;
import com.eltavel.outpatient.data.repository.OutMedicalRecordMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.data.repository.OutpatientTypeMapper;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SdkServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.config.NodeConfig;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.ExpertStudioService;
import com.eltavel.outpatient.web.service.OutInvoiceService;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OutPayServiceImpl implements OutPayService {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(RocketMQProducerController.class);
    private static final String topic = "rocketMQ-out-doctor";
    private static final String patientTopic = "rocketMQ-out-patientTopic";
    private static final String patientPaymentTopic = "rocketMQ-out-patientPaymentTopic";
    private static final String prescriptionDetailTopic = "rocketMQ-out-prescriptionDetailTopic";
    private static final String treatmentItemsTopic = "rocketMQ-out-treatmentItemsTopic";

    @Resource
    private RocketMQProducer rocketMQProducer;
    @Resource
    private OutHsSettlementInfoDetailMapper outHsSettlementInfoDetailMapper;
    @Autowired
    private ExpertStudioService expertStudioService;
    @Autowired
    private OutEtubePatientDossierMapper outEtubePatientDossierMapper;
    @Resource
    private OutEtubePatientInfoMapper outEtubePatientInfoMapper;
    @Autowired
    private CommonRequest commonRequest;
    @Autowired
    private PatientMapper patientMapper;
    @Autowired
    private NodeConfig nodeConfig;
    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;
    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;
    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private OutpatientTypeMapper outpatientTypeMapper;
    @Autowired
    private OutIcdItemMapper outIcdItemMapper;
    @Autowired
    private HsServiceFeign hsServiceFeign;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;
    @Resource
    private OutMedicalRecordMapper outMedicalRecordMapper;
    @Resource
    private OutMedicalRecordDiagnosisMapper outMedicalRecordDiagnosisMapper;
    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;
    @Autowired
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;

    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private SdkServiceFeign sdkServiceFeign;

    @Resource
    private OutTreatmentItemsMapper outTreatmentItemsMapper;

    @Autowired
    private OutInvoiceService outInvoiceService;

    private static final String SOURCE = "outpatient-service:pay:order:";

    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);

    public static final int EXPIRATION_TIME= 30;

    @Override
    public CheckItemStatusVo checkItemStatus(List<CheckItemStatusDto> dtoList, Integer tenantId) {
        if (dtoList.isEmpty()) {
            ExceptionUtils.createException(logger, true, "500", "待缴费明细列表不可为空！");
        }
        boolean paymentStatusFlag = dtoList.stream().anyMatch(dto -> dto.getPaymentStatus().intValue() != 10);
        if (paymentStatusFlag) {
            ExceptionUtils.createException(logger, true, "500", "待缴费状态异常!");
        }
        //判断是药品还是检查，检验，治疗等 作为标准
        List<String> drugOrderTypes = Arrays.asList(OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue(),
                OrderTypeEnum.CLOUD_PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue(), OrderTypeEnum.CLOUD_REGISTERED_TRADITIONAL_ORDERS.getValue(),
                OrderTypeEnum.CLOUD_REGISTERED_PREPARED_TRADITIONAL_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue(),
                OrderTypeEnum.CLOUD_REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue());

        List<String> drugPrescNoList = dtoList.stream().filter(dto -> drugOrderTypes.contains(dto.getOrderType()))
                .map(CheckItemStatusDto::getPrescriptionNo).collect(Collectors.toList());

        List<String> treatmentOrdertypes = Arrays.asList(OrderTypeEnum.DIAGNOSIS_TREATMENT_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_INSPECTION_ORDERS.getValue(), OrderTypeEnum.REGISTERED_INSPECT_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_TREATMENT_ORDERS.getValue(), OrderTypeEnum.REGISTERED_OPERATION_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_ANAESTHESIA_ORDERS.getValue(), OrderTypeEnum.REGISTERED_NURSING_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_DIET_ORDERS.getValue(), OrderTypeEnum.REGISTERED_OXYGEN_THERAPY_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_MATERIAL_ORDERS.getValue(), OrderTypeEnum.REGISTERED_PATROL_VEHICLE_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_BLOOD_TRANSFUSION_ORDERS.getValue(), OrderTypeEnum.REGISTERED_SERVICER_ORDERS.getValue(),
                OrderTypeEnum.REGISTERED_MATERIAL_PROJECTS_ORDERS.getValue(), OrderTypeEnum.REGISTERED_OTHER_PROJECTS_ORDERS.getValue());

        List<String> outTreatmentItemNoList = dtoList.stream().filter(dto -> treatmentOrdertypes.contains(dto.getOrderType()))
                .map(CheckItemStatusDto::getPrescriptionNo).collect(Collectors.toList());

        StringBuilder errorInfoBuilder = new StringBuilder("");
        //流程：有单号就查询其项目的状态，未启用的项目拼接到提示中，最后返回
        if(!drugPrescNoList.isEmpty()) {
            GetDrugStatusDto dto = new GetDrugStatusDto();
            dto.setPrescNos(drugPrescNoList);
            dto.setTenantId(tenantId);
            List<GetDrugStatusVo> drugStatusList = outPrescriptionDrugMapper.getDrugStatus(dto);
            drugStatusList.stream().
                    filter(statusVo -> StrUtil.isNotEmpty(statusVo.getDrugNo()) && StrUtil.isNotEmpty(statusVo.getStatus()) &&
                            DrugStatusEnum.UN_ENDBLED.getValue().equals(statusVo.getStatus())).forEach(statusVo -> {
                        errorInfoBuilder.append("（").append(statusVo.getDrugNo()).append("）").append(statusVo.getDrugName()).append("，");
                    });
        }

        if (!outTreatmentItemNoList.isEmpty()) {
            GetTreatmentItemStatusDto dto = new GetTreatmentItemStatusDto();
            dto.setTenantId(tenantId);
            dto.setItemNos(outTreatmentItemNoList);
            List<GetTreatmentItemStatusVo> treatmentItemStatusList = outTreatmentItemsMapper.getTreatmentItemStatus(dto);
            treatmentItemStatusList.stream().filter(statusVo -> StrUtil.isNotEmpty(statusVo.getItemCode()) &&
                    StrUtil.isNotEmpty(statusVo.getStatusCode()) && TreatmentItemStatusEnum.UNENABLED.getValue().equals(statusVo.getStatusCode()))
                    .forEach(statusVo -> {
                        errorInfoBuilder.append("（").append(statusVo.getItemCode()).append("）").append(statusVo.getItemName()).append("，");
                    });
        }

        CheckItemStatusVo checkItemStatusVo = new CheckItemStatusVo();
        String errorInfo = errorInfoBuilder.toString();
        if (StrUtil.isNotEmpty(errorInfo)) {
            errorInfo = "以下项目处于未启用状态：" + errorInfo;
            errorInfo = errorInfo.substring(0, errorInfo.length() - 1);
            checkItemStatusVo.setFlag(true);
            checkItemStatusVo.setRemark(errorInfo);
        }
        return checkItemStatusVo;
    }

    @Override
    public String checkMedicalInsuranceFlag(List<String> orderNos, Integer tenantId) {
        String resultInfo = "审核通过";
        if (!orderNos.isEmpty()) {
            LambdaQueryWrapper<OutOrder> queryWrapper = Wrappers.lambdaQuery();
            queryWrapper.eq(tenantId != null, OutOrder::getTenantId, tenantId);
            queryWrapper.in(OutOrder::getOrderNo, orderNos);
            List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapper);
            List<String> prescNos = outOrderList.stream().map(OutOrder::getPrescriptionNo)
                    .distinct().filter(Objects::nonNull).collect(Collectors.toList());
            if (!prescNos.isEmpty()) {
                LambdaQueryWrapper<OutPrescriptionDrug> prescDrugWrapper = Wrappers.lambdaQuery();
                prescDrugWrapper.eq(tenantId != null, OutPrescriptionDrug::getTenantId, tenantId);
                prescDrugWrapper.eq(OutPrescriptionDrug::getStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue());
                prescDrugWrapper.in(OutPrescriptionDrug::getPrescriptionNo, prescNos);
                List<OutPrescriptionDrug> prescDrugList = outPrescriptionDrugMapper.selectList(prescDrugWrapper);
                String drugNames = prescDrugList.stream().filter(drug -> "2".equals(drug.getMedicalInsuranceAuditFlag()))
                        .map(drug -> {
                            BigDecimal totalAmount = drug.getDrugPriceAmount().multiply(drug.getQuantity());
                            return "药品名称：" + drug.getDrugName() + "<br>数量：" + drug.getQuantity().stripTrailingZeros().toPlainString() +
                                    "，单价：" + drug.getDrugPriceAmount().stripTrailingZeros().toPlainString() +
                                            "，药品金额：" + totalAmount.stripTrailingZeros().toPlainString();
                        }).collect(Collectors.joining("<br>"));
                if (StrUtil.isNotEmpty(drugNames)) {
                    resultInfo = "以下药品医保审核未通过：<br>" + drugNames + "<br>将按照药品原价进行购买！";
                }
            }
        }
        return resultInfo;
    }

}
