/*
 * Implements the outpatient payment service. It checks billed items, groups pending orders into
 * one payment row, pays or refunds that row through sdkServiceFeign, PayFactory strategies or the
 * Hs pre-settlement and settlement calls, and handles their notifications. Most flows read
 * OutOrder rows filtered by status and payment status, move the OutOrderPayment row and those
 * orders to a new payment status, and write one OutOrderPaymentRecord per order, with negative
 * amounts for refunds. Redis holds short per-payment locks and the pre-settlement result, so
 * hsPreparePayment must run before hsPayment. Settlement flows also store settlement rows,
 * dispense or return drugs, and push a payment snapshot to RocketMQ.
 */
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
import cn.hutool.core.date.DateUtil;
import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.pay.ICBCOrderEntity;
import com.eltavel.outpatient.api.dto.pay.ICBCPayDto;
import com.eltavel.outpatient.api.dto.pay.IcbcRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayByICBC;
import com.eltavel.outpatient.api.dto.pay.PayReFundByICBC;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.RefundMethodEnum;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import org.springframework.beans.BeanUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.enums.PaymentTypeEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.vo.pay.FeeBillCreationVo;
import com.eltavel.outpatient.web.factroy.PayFactory;
import com.eltavel.outpatient.web.mvc.utils.RabbitMqUtils;
import com.eltavel.outpatient.web.service.PayService;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.util.ObjectUtils;
import com.eltavel.outpatient.api.constants.BusinessConstant;
import com.eltavel.outpatient.api.dto.pay.CancelPaymentDto;
import com.eltavel.outpatient.api.enums.SourceEnum;
import java.util.concurrent.CompletableFuture;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.dto.pay.Caseinfo;
import com.eltavel.outpatient.api.dto.pay.DiseInfo;
import com.eltavel.outpatient.api.dto.pay.Feedetail;
import com.eltavel.outpatient.api.dto.pay.HsCodeDto;
import com.eltavel.outpatient.api.dto.pay.HsUploadLog;
import com.eltavel.outpatient.api.dto.pay.MedicalRecordRequest;
import com.eltavel.outpatient.api.dto.pay.PayHsUploadRequest;
import com.eltavel.outpatient.api.dto.pay.Rgstinfo;
import com.eltavel.outpatient.api.dto.pay.RxInfo;
import com.eltavel.outpatient.api.enums.HsOrderTypeEnum;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecord;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.pay.PayNotifyReqVO;
import com.eltavel.outpatient.api.vo.pay.RefundCallBackReqVo;
import com.eltavel.outpatient.api.dto.order.HsPreparePayDto;
import com.eltavel.outpatient.api.enums.OrderSettleTypeEnum;
import com.eltavel.outpatient.api.hsModel.request.DiseinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.MdtrtinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RefundRequest;
import com.eltavel.outpatient.api.hsModel.request.RegPayInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegistrationRequest;
import com.eltavel.outpatient.api.hsModel.request.UploadInfoDetailRequest;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.model.OutIcdItem;
import com.eltavel.outpatient.api.model.outpatienType.OutpatientTypeEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.RandomCodeUtils;
import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.hsModel.request.OutpatientsettlementRequest;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.model.hsSettlement.OutHsSettlementInfoDetaiEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.dto.pay.HsRefundDto;
import com.eltavel.outpatient.api.dto.order.OnlineHsPayDto;
import com.eltavel.outpatient.api.util.BaseResponse;
import com.eltavel.outpatient.api.dto.pay.OnlineHsRefundDto;
import com.eltavel.outpatient.api.hsModel.respones.Setldetail;
import cn.hutool.core.date.DateField;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.hsModel.BaseinfoEntity;
import com.eltavel.outpatient.api.hsModel.request.MoveMdtrtinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.MoveUploadInfoDiseinfoListRequest;
import com.eltavel.outpatient.api.hsModel.request.MoveUploadInfoFeedetailListRequest;
import com.eltavel.outpatient.api.hsModel.request.PatientInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegMovePayInfoRequest;
import com.eltavel.outpatient.api.hsModel.respones.HsBaseResponse;
import com.eltavel.outpatient.api.hsModel.respones.HsPatientInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.Insuinfo;
import com.eltavel.outpatient.api.hsModel.respones.MoveCreateOrderResponse;
import java.util.Comparator;
import com.eltavel.outpatient.api.hsModel.request.MoveOrderInfoRequest;
import com.eltavel.outpatient.api.hsModel.respones.MoveOrderInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.MoveSetlinfo;

/**
 * Every field is an injected collaborator or a static constant, so the bean keeps no per-request
 * state. Overlapping requests are kept apart only by the Redis setIfAbsent keys and by filtering
 * rows on their current payment status before changing them.
 */
@Service
public class OutPayServiceImpl implements OutPayService {

    /**
     * This logger takes its category from RocketMQProducerController, so its lines appear under
     * that class's name. Only checkItemStatus and the RocketMQ send callbacks use it; every other
     * method logs through the separate log field declared further down.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(RocketMQProducerController.class);

    private static final String topic = "rocketMQ-out-doctor";

    private static final String patientTopic = "rocketMQ-out-patientTopic";

    /**
     * Holds the same text as the topic literal that hsPayment, hsRefund, onLineHsPay and
     * onlineHsRefund pass to asyncSendCallbackTimeoutLevel. A change to the topic name must be
     * made at those call sites too, because they do not read this constant.
     */
    private static final String patientPaymentTopic = "rocketMQ-out-patientPaymentTopic";

    private static final String prescriptionDetailTopic = "rocketMQ-out-prescriptionDetailTopic";

    private static final String treatmentItemsTopic = "rocketMQ-out-treatmentItemsTopic";


    /**
     * Publishes the patient payment snapshot at the end of the settlement and refund flows. The
     * send is asynchronous, and its outcome only reaches the logging callbacks, so a failed send
     * never affects the database changes already made.
     */
    @Resource
    private RocketMQProducer rocketMQProducer;

    /**
     * Receives one row per fund entry parsed from a settlement's setldetail JSON array. Rows are
     * keyed by the settlement's setl_id and tenant, and they are inserted in one insertList call
     * per settlement.
     */
    @Resource
    private OutHsSettlementInfoDetailMapper outHsSettlementInfoDetailMapper;

    @Autowired
    private ExpertStudioService expertStudioService;

    @Autowired
    private OutEtubePatientDossierMapper outEtubePatientDossierMapper;

    @Resource
    private OutEtubePatientInfoMapper outEtubePatientInfoMapper;

    /**
     * Supplies the logged-in tenant, user id and user name when prescriptions are dispensed after
     * settlement. hsPayment and onLineHsPay fall back to the DTO's tenant and operator whenever
     * these values are null or blank, for example on calls that carry no login context.
     */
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

    /**
     * Backs the duplicate-submit keys, written with setIfAbsent under the SOURCE prefix, and
     * caches the pre-settlement response under the bare pay order number. hsPayment reads that
     * cached response back with the same key.
     */
    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private OutpatientTypeMapper outpatientTypeMapper;

    @Autowired
    private OutIcdItemMapper outIcdItemMapper;

    /**
     * Client for the remote Hs calls used here: pre-settlement and its cancellation, settlement,
     * refund, fee-detail and medical-record uploads, the upload log, the insured-person lookup,
     * and the order-status query used by the move flows.
     */
    @Autowired
    private HsServiceFeign hsServiceFeign;


    /**
     * Looks up doctors, drugs and dictionary labels. The results fill the department, doctor,
     * drug-code and fund-type-label fields of the Hs requests and of the settlement detail rows.
     */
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

    /**
     * Stores the per-order payment and refund records. paymentCallback and refundCallback later
     * find these records again by transaction_number, so each record must carry the transaction
     * number that was handed to the payment channel.
     */
    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    /**
     * Holds one settlement row per Hs settlement or refund. Settlement flows write settlement
     * status "1", refund flows write "2", and hsRefund also sets refdSetlFlag on both the new
     * refund row and the original charge row.
     */
    @Autowired
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;


    /**
     * Returns drug stock for drug orders before any refund call is made. It also dispenses the
     * prescriptions named by dispenseMedicineByOrder once a settlement has been recorded locally.
     */
    @Autowired
    private OutPrescriptionService outPrescriptionService;


    /**
     * Passed to RabbitMqUtils.sendOrderTimeoutAndUnpaid, which queues each newly created payment
     * row for the timeout-and-unpaid handling.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Performs the micro-pay and refund calls of the ByICBC methods. Amounts sent through it are
     * BigDecimal values multiplied by 100 and cut to integers with intValue().
     */
    @Autowired
    private SdkServiceFeign sdkServiceFeign;


    @Resource
    private OutTreatmentItemsMapper outTreatmentItemsMapper;


    @Autowired
    private OutInvoiceService outInvoiceService;


    /**
     * Has the same prefix as the literal Redis keys built in orderCharge, which appends the
     * outpatient number, and in the refund methods, which append "Refund" and then the pay order
     * number. Those call sites spell the prefix out rather than reading this constant.
     */
    private static final String SOURCE = "outpatient-service:pay:order:";


    private  static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);


    /**
     * Number of minutes added to the current time to get paymentExpirationTime in
     * newOutOrderPayment. For example, a payment row created at 10:00 gets an expiration time of
     * 10:30.
     */
    public static final int EXPIRATION_TIME= 30;


    /**
     * Scans the bills about to be charged and lists every drug or treatment item whose status is
     * not enabled. The returned VO has its flag and remark set only when at least one such item is
     * found, so a VO with neither set means every item may be charged.
     */
    @Override
    public CheckItemStatusVo checkItemStatus(List<CheckItemStatusDto> dtoList, Integer tenantId) {
        // An empty bill list is reported as an error through ExceptionUtils before any query runs,
        // using the RocketMQProducerController-category logger.
        if (dtoList.isEmpty()) {
            ExceptionUtils.createException(logger, true, "500", "待缴费明细列表不可为空！");
        }
        // Every bill must still be pending payment. The comparison unboxes the status with
        // intValue(), so each entry must carry a payment status value.
        boolean paymentStatusFlag = dtoList.stream().anyMatch(dto -> dto.getPaymentStatus().intValue() != PaymentStatusEnum.PAYMENT_PENDING.getValue());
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

        // Drug-type bills contribute their prescription number. This list has seven order types,
        // including the cloud variants; isPrescriptionOrder and checkOrderList recognise only
        // three drug types.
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

        // Treatment-type bills carry their item number in the prescriptionNo field, and that
        // number is what gets checked. Types that are in neither list, such as the ordinary
        // registration order, are not checked at all.
        List<String> outTreatmentItemNoList = dtoList.stream().filter(dto -> treatmentOrdertypes.contains(dto.getOrderType()))
                .map(CheckItemStatusDto::getPrescriptionNo).collect(Collectors.toList());

        // Each disabled item is appended as （code）name followed by a full-width comma. The final
        // comma is removed once all items have been collected.
        StringBuilder errorInfoBuilder = new StringBuilder("");
        //流程：有单号就查询其项目的状态，未启用的项目拼接到提示中，最后返回
        if(!drugPrescNoList.isEmpty()) {
            GetDrugStatusDto dto = new GetDrugStatusDto();
            dto.setPrescNos(drugPrescNoList);
            dto.setTenantId(tenantId);
            // The query runs only when at least one drug bill exists. Each returned row carries a
            // drug number, name and status for one drug of those prescriptions, scoped to the
            // given tenant.
            List<GetDrugStatusVo> drugStatusList = outPrescriptionDrugMapper.getDrugStatus(dto);
            // A row is reported only when its drug number and status are both non-empty and the
            // status equals DrugStatusEnum.UN_ENDBLED. Any other status, or a missing drug number,
            // skips the row without a message.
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
            // Treatment item statuses are fetched by item number and tenant, and only when at
            // least one treatment bill was found above.
            List<GetTreatmentItemStatusVo> treatmentItemStatusList = outTreatmentItemsMapper.getTreatmentItemStatus(dto);
            // A row is reported only when its item code and status code are non-empty and the
            // status code equals TreatmentItemStatusEnum.UNENABLED, mirroring the drug rule above.
            treatmentItemStatusList.stream().filter(statusVo -> StrUtil.isNotEmpty(statusVo.getItemCode()) &&
                    StrUtil.isNotEmpty(statusVo.getStatusCode()) && TreatmentItemStatusEnum.UNENABLED.getValue().equals(statusVo.getStatusCode()))
                    .forEach(statusVo -> {
                        errorInfoBuilder.append("（").append(statusVo.getItemCode()).append("）").append(statusVo.getItemName()).append("，");
                    });
        }

        CheckItemStatusVo checkItemStatusVo = new CheckItemStatusVo();
        String errorInfo = errorInfoBuilder.toString();
        // Example: disabled items D1 named DrugA and T2 named ItemB build （D1）DrugA，（T2）ItemB，.
        // The prefix is added, and substring drops the last character, so the remark ends with
        // ItemB and has no trailing comma.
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
        // An empty order list skips every query and yields the pass text. A null tenantId drops
        // the tenant condition, because the first argument of eq switches that condition off.
        if (!orderNos.isEmpty()) {
            LambdaQueryWrapper<OutOrder> queryWrapper = Wrappers.lambdaQuery();
            queryWrapper.eq(tenantId != null, OutOrder::getTenantId, tenantId);
            queryWrapper.in(OutOrder::getOrderNo, orderNos);
            List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapper);
            // Orders with no prescription number, such as registration fees, are removed by the
            // nonNull filter. distinct keeps a prescription shared by several orders from
            // appearing twice in the IN list.
            List<String> prescNos = outOrderList.stream().map(OutOrder::getPrescriptionNo)
                    .distinct().filter(Objects::nonNull).collect(Collectors.toList());
            if (!prescNos.isEmpty()) {
                LambdaQueryWrapper<OutPrescriptionDrug> prescDrugWrapper = Wrappers.lambdaQuery();
                prescDrugWrapper.eq(tenantId != null, OutPrescriptionDrug::getTenantId, tenantId);
                // Only drug rows with the normal prescription status are considered, so removed
                // drug lines never appear in the warning.
                prescDrugWrapper.eq(OutPrescriptionDrug::getStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue());
                prescDrugWrapper.in(OutPrescriptionDrug::getPrescriptionNo, prescNos);
                List<OutPrescriptionDrug> prescDrugList = outPrescriptionDrugMapper.selectList(prescDrugWrapper);
                String drugNames = prescDrugList.stream().filter(drug -> "2".equals(drug.getMedicalInsuranceAuditFlag()))
                        .map(drug -> {
                            // The line amount is unit price times quantity. For example, quantity
                            // 2.000 and price 3.50 print as 2, 3.5 and 7, because
                            // stripTrailingZeros().toPlainString() removes trailing zeros without
                            // switching to exponent notation.
                            BigDecimal totalAmount = drug.getDrugPriceAmount().multiply(drug.getQuantity());
                            return "药品名称：" + drug.getDrugName() + "<br>数量：" + drug.getQuantity().stripTrailingZeros().toPlainString() +
                                    "，单价：" + drug.getDrugPriceAmount().stripTrailingZeros().toPlainString() +
                                            "，药品金额：" + totalAmount.stripTrailingZeros().toPlainString();
                        }).collect(Collectors.joining("<br>"));
                // An empty joined string means no drug was flagged, so the pass text set at the
                // start is returned unchanged.
                if (StrUtil.isNotEmpty(drugNames)) {
                    resultInfo = "以下药品医保审核未通过：<br>" + drugNames + "<br>将按照药品原价进行购买！";
                }
            }
        }
        return resultInfo;
    }



    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public PayVo orderPayByICBC(PayByICBC param) {
        // 检查参数
        if (param.getTotalAmount() == null || param.getTotalAmount().compareTo(BigDecimal.ZERO) <= 0) {
            ExceptionUtils.createException(log, true, "500", "订单支付金额不可小于0！");
        }

        // 检查支付订单是否存在
        LambdaQueryWrapper<OutOrderPayment> outOrderPaymentQuery = Wrappers.lambdaQuery();
        outOrderPaymentQuery.eq(OutOrderPayment::getStatus, PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentQuery.eq(OutOrderPayment::getPayOrderNo, param.getPayOrderNo());
        outOrderPaymentQuery.eq(OutOrderPayment::getTenantId, param.getTenantId());
        // selectOne expects at most one normal row per pay order number and tenant. MyBatis-Plus
        // selectOne fails when the filters match several rows.
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(outOrderPaymentQuery);
        if (outOrderPayment == null) {
            ExceptionUtils.createException(log, true, "500", "支付订单不存在！");
        }
        // 在支付订单中查询出待支付的订单
        LambdaQueryWrapper<OutOrder> outOrderQuery = Wrappers.lambdaQuery();
        outOrderQuery.eq(OutOrder::getPayOrderNo, outOrderPayment.getPayOrderNo());
        outOrderQuery.eq(OutOrder::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderQuery.eq(OutOrder::getPaymentStatus, PaymentStatusEnum.PAYMENT_PENDING.getValue());
        outOrderQuery.eq(OutOrder::getTenantId, param.getTenantId());
        // Only orders that are still normal and pending under this pay order number are charged.
        // Orders already paid or voided stay out of the subject line and out of the records.
        List<OutOrder> outOrderList = outOrderMapper.selectList(outOrderQuery);
        if (outOrderList.isEmpty()) {
            ExceptionUtils.createException(log, true, "500", "不存在待支付订单！");
        }
        ICBCPayDto payDto = new ICBCPayDto();
        payDto.setOrderNo(outOrderPayment.getPayOrderNo());
        payDto.setOutUserId(String.valueOf(outOrderPayment.getPatientId()));
        payDto.setAuthCode(param.getAuthCode());
        // The subject and the description both list the distinct order entry names joined with 、.
        // For example, entry names A, A and B become A、B.
        String orderTypeName = outOrderList.stream().map(OutOrder::getOrderEntryName).distinct().collect(Collectors.joining("、"));
        payDto.setSubject(orderTypeName);
        payDto.setDescribe(orderTypeName);
        // The stored total is converted to an integer count of hundredths. For example, 12.34
        // becomes 1234, and intValue() drops anything beyond two decimals, so 12.345 also becomes
        // 1234.
        Integer amount = outOrderPayment.getTotalAmount().multiply(new BigDecimal(100)).intValue();
        payDto.setAmount(amount);
        ResponseData responseData = sdkServiceFeign.microPay(payDto);
        if (!responseData.isSuccess()) {
            ExceptionUtils.createException(log, true, "500", "订单支付失败: " + responseData.getMsg());
        }
        // The SDK response data is serialised back to JSON and parsed into ICBCOrderEntity,
        // because the Feign client returns it as an untyped object.
        ICBCOrderEntity paymentResponse = JSON.parseObject(JSON.toJSONString(responseData.getData())
                , ICBCOrderEntity.class);
        // settleStatus "1" is the only value accepted as a completed payment. Any other value,
        // including a missing one, is reported as a failed payment.
        if (!"1".equals(paymentResponse.getSettleStatus())) {
            ExceptionUtils.createException(log, true, "500", "订单支付失败");
        }
        // 修改支付订单
        outOrderPayment.setPaymentType(Integer.valueOf(param.getPaymentType()));
        // The actual payment becomes the stored total, the expiration time is cleared, and the
        // SDK's bank order id becomes the payment transaction number. The checker fields record
        // who took the payment.
        outOrderPayment.setActualPayment(outOrderPayment.getTotalAmount());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_ICBC.getValue());
        outOrderPayment.setPaymentTime(new Date());
        outOrderPayment.setPaymentExpirationTime(null);
        outOrderPayment.setCheckerId(param.getUserId());
        outOrderPayment.setCheckerName(param.getUserName());
        outOrderPayment.setPaymentTransactionNo(paymentResponse.getBankOrderid());
        // updateById returns the number of rows changed. A result of 0 means no row with this id
        // exists any more, and that is reported as a failure to change the payment.
        int size = outOrderPaymentMapper.updateById(outOrderPayment);
        if (size == 0) {
            ExceptionUtils.createException(log, true, "500", "变更支付信息失败");
        }
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();
        // One transaction number covers the whole charge and is stamped on every record.
        // paymentCallback and refundCallback look records up by transaction_number.
        String transactionNo = UUIDUtils.getTransactionNo();
        for (OutOrder order : outOrderList) {
            // 修改订单支付状态
            order.setPayOrderNo(outOrderPayment.getPayOrderNo());
            order.setActualPayment(order.getTotalAmount());
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                ExceptionUtils.createException(log, true, "500", "变更订单信息失败");
            }
            // 记录支付订单
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            // Each record starts as a property copy of the payment row. The per-order fields set
            // below then override the copied values.
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            // amount, totalAmount and actualPayment all take the order's amount, not its
            // totalAmount. Quantity 1 and operation type PAYMENT mark the record as a charge line.
            outOrderPaymentRecord.setAmount(order.getAmount());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount());
            outOrderPaymentRecord.setPaymentStatus(outOrderPayment.getPaymentStatus());
            outOrderPaymentRecord.setQuantity(1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        // batchInsert must report exactly one inserted row per order. Any other count is reported
        // as a failure to record the payment.
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            ExceptionUtils.createException(log, true, "500", "记录支付记录失败");
        }
        // 返回结果
        PayVo payVo = new PayVo();
        // The VO is a property copy of the updated payment row, with the patient name and the
        // shared transaction number added for the caller.
        BeanUtils.copyProperties(outOrderPayment, payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return payVo;
    }


    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public PayVo payRefundByICBC(PayReFundByICBC param) {
        // 检查参数
        if (param.getRefundableAmount() == null || param.getRefundableAmount().compareTo(BigDecimal.ZERO) <= 0) {
            ExceptionUtils.createException(log, true, "500", "订单支付金额不可小于0！");
        }
        // 加锁防止重复退费，30秒后失效
        boolean key = !redisUtil.setIfAbsent("outpatient-service:pay:order:Refund" + param.getPayOrderNo(), param.getPayOrderNo(), 30L);
        if (key) {
            ExceptionUtils.createException(log, true, "500", "退费中！请勿重复提交!");
        }
        LambdaQueryWrapper<OutOrder> outOrderQuery = Wrappers.lambdaQuery();
        outOrderQuery.in(OutOrder::getOrderNo, param.getOrderNoList());
        outOrderQuery.eq(OutOrder::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderQuery.eq(OutOrder::getPaymentStatus, PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderQuery.eq(OutOrder::getTenantId, param.getTenantId());
        List<OutOrder> outOrderList = outOrderMapper.selectList(outOrderQuery);
        // Every requested order number must still be normal and paid. For example, asking for
        // three orders when one has already been refunded returns two rows, and the request is
        // rejected.
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != param.getOrderNoList().size()) {
            ExceptionUtils.createException(log, true, "500", "已支付订单与退款订单数量不符！请重试!");
        }

        // 检查支付订单是否存在
        LambdaQueryWrapper<OutOrderPayment> outOrderPaymentQuery = Wrappers.lambdaQuery();
        outOrderPaymentQuery.eq(OutOrderPayment::getStatus, PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentQuery.eq(OutOrderPayment::getPayOrderNo, param.getPayOrderNo());
        outOrderPaymentQuery.eq(OutOrderPayment::getTenantId, param.getTenantId());

        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(outOrderPaymentQuery);
        if (outOrderPayment == null) {
            ExceptionUtils.createException(log, true, "500", "支付订单不存在！");
        }
        // checkOrderList always succeeds. Its data is the subset of orders with one of the three
        // drug types, and that subset drives the stock return below.
        ResponseData<List<OutOrder>> responseData = checkOrderList(outOrderList);
        if (!responseData.isSuccess()) {
            ExceptionUtils.createException(log, true, "500", responseData.getMsg());
        }
        // These sums feed three checks. The orders' summed actualPayment must equal
        // refundableAmount, their summed amount must equal refundAmount, and the payment's
        // remaining actualPayment must be at least refundAmount.
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal actualPayment = outOrderList.stream().map(OutOrder::getActualPayment).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (actualPayment.compareTo(param.getRefundableAmount()) != 0) {
            ExceptionUtils.createException(log, true, "500", "实付金额与应退金额不一致！");
        }
        if (amount.compareTo(param.getRefundAmount()) != 0) {
            ExceptionUtils.createException(log, true, "500", "订单总金额与退款金额不一致！");
        }
        // Example: orders of 30 and 20 paid in full need refundable 50 and refund 50. A payment
        // row with only 40 of actual payment left then fails this check.
        if (outOrderPayment.getActualPayment().compareTo(param.getRefundAmount()) < 0) {
            ExceptionUtils.createException(log, true, "500", "退款金额不能大于总支付金额！");
        }
        List<OutOrder> drugOrderList = responseData.getData();
        if (!CollectionUtils.isEmpty(drugOrderList)) {
            // Drug stock is returned before the refund method is checked and before the SDK refund
            // call. A failed stock return is reported with the stock service's own message.
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(param.getTenantId(), drugOrderList, param.getUserName(), param.getUserId());
            if (!drugResponseData.isSuccess()) {
                ExceptionUtils.createException(log, true, "500", drugResponseData.getMsg());
            }
        }
        //退款
        if (!RefundMethodEnum.ORIGINAL_REFUND.getValue().equals(param.getRefundMethod())) {
            ExceptionUtils.createException(log, true, "500", "当前支付方式只允许原路退款！");
        }
        IcbcRefundDto icbcRefundDto = new IcbcRefundDto();
        icbcRefundDto.setOriOrderNo(outOrderPayment.getPayOrderNo());
        // The payment time is formatted as yyyyMMddHHmmss and sent as oriTxDate. The same string
        // is parsed back just below to count days.
        String oriTxDate = DateUtil.format(outOrderPayment.getPaymentTime(), "yyyyMMddHHmmss");
        icbcRefundDto.setOriTxDate(DateUtil.format(outOrderPayment.getPaymentTime(), "yyyyMMddHHmmss"));
        // 将字符串转换为LocalDateTime对象
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // payDays is the number of days left in a three-month window that starts on the payment
        // date. It is the span to the same day three months later, where plusMonths clamps to the
        // month's last valid day, minus the days already elapsed. For example, a 92-day span with
        // 10 days elapsed gives 82.
        LocalDateTime orderTime = LocalDateTime.parse(oriTxDate, formatter);
        // 计算订单日期到三个月后的天数
        long daysBetween = ChronoUnit.DAYS.between(orderTime.toLocalDate(), orderTime.plusMonths(3L).toLocalDate());
        // 计算当前日期与订单日期的天数差
        long daysSinceOrder = ChronoUnit.DAYS.between(orderTime.toLocalDate(), LocalDateTime.now().toLocalDate());
        // 计算最终差值
        long finalResult = daysBetween - daysSinceOrder;
        // Math.toIntExact throws only if the long difference exceeds the int range. A negative
        // result is passed on unchanged when more than three months have gone by.
        icbcRefundDto.setPayDays(Math.toIntExact(finalResult));
        // The refund amount is sent in hundredths of refundableAmount. For example, 50.00 becomes
        // 5000, and any digits beyond two decimals are dropped by intValue().
        Integer refundAmount = param.getRefundableAmount().multiply(new BigDecimal(100)).intValue();
        icbcRefundDto.setRefundFee(refundAmount);
        ResponseData refundRes = sdkServiceFeign.refund(icbcRefundDto);
        if (!refundRes.isSuccess()) {
            ExceptionUtils.createException(log, true, "500", "订单退款失败: " + refundRes.getMsg());
        }
        ICBCOrderEntity refundResData = JSON.parseObject(JSON.toJSONString(refundRes.getData())
                , ICBCOrderEntity.class);
        // settleStatus "2" is the only value accepted as refunded. Any other value is reported as
        // a failed refund even though the SDK call itself returned success.
        if (!"2".equals(refundResData.getSettleStatus())) {
            ExceptionUtils.createException(log, true, "500", "订单退款失败");
        }
        //修改退款状态
        //查询还有多少未退款订单。有的话就是部分退款
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.eq("pay_order_no", outOrderPayment.getPayOrderNo())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        // The count is taken before the orders below are updated, so it still includes the orders
        // being refunded now.
        Integer refundableOrders = outOrderMapper.selectCount(queryOrder);
        // Example: with three paid orders and two refunded now, 3 > 2 gives
        // PAYMENT_PARTIAL_REFUND. Refunding all three gives 3 > 3, which is false, so the status
        // is PAYMENT_REFUNDED.
        PaymentStatusEnum paymentStatusEnum = refundableOrders > outOrderList.size() ? PaymentStatusEnum.PAYMENT_PARTIAL_REFUND : PaymentStatusEnum.PAYMENT_REFUNDED;
        // A null refundAmount is first normalised to zero so the add cannot fail. For example, a
        // payment with 100 paid, no earlier refund and a refund of 30 ends with refundAmount 30
        // and actualPayment 70.
        outOrderPayment.setRefundAmount(outOrderPayment.getRefundAmount() == null ? new BigDecimal(0) : outOrderPayment.getRefundAmount());
        outOrderPayment.setRefundAmount(outOrderPayment.getRefundAmount().add(param.getRefundableAmount()));
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment().subtract(param.getRefundableAmount()));
        outOrderPayment.setPaymentStatus(paymentStatusEnum.getValue());
        outOrderPayment.setRefundTime(new Date());
        // The refund transaction number is the pay order number itself, not an id returned by the
        // SDK.
        outOrderPayment.setRefundTransactionNo(outOrderPayment.getPayOrderNo());
        outOrderPayment.setRefundCheckerId(param.getUserId());
        outOrderPayment.setRefundCheckerName(param.getUserName());
        int size = outOrderPaymentMapper.updateById(outOrderPayment);
        if (size == 0) {
            ExceptionUtils.createException(log, true, "500", "变更支付信息失败");
        }
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();
        for (OutOrder order : outOrderList) {
            // 修改订单支付状态
            order.setRefundAmount(order.getActualPayment());
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());

            if (order.getDeliveryStatus().equals(DeliveryStatusEnum.DELIVERY_SHIPPED.getValue())) {
                order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REQUIRED.getValue());
            }
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            // 记录退费记录
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            // Refund records mirror the charge record with signs flipped: amount and actualPayment
            // are negated, quantity is -1 and the operation type is PAYMENT_REFUND. totalAmount
            // stays positive and the payment time is the refund moment.
            outOrderPaymentRecord.setPaymentTime(new Date());
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(order.getActualPayment().negate());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            outOrderPaymentRecord.setQuantity(-1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        // The insert count must match the number of refunded orders. The RunDisplayException
        // thrown otherwise leaves the Redis lock in place until it expires.
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        // The lock is removed only here, after every write has succeeded.
        redisUtil.del("outpatient-service:pay:order:Refund" + param.getPayOrderNo());
        // 返回结果
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment, payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return payVo;
    }



    /**
     * 工行退全款
     * @param param
     * @return
     */
    @Override
    public PayVo payFullRefundByICBC(IcbcRefundDto param){
        // refundFee is an Integer count of hundredths. The null test runs first, and compareTo(0)
        // then rejects zero and negative values.
        if (param.getRefundFee()==null||param.getRefundFee().compareTo(0)<=0){
            ExceptionUtils.createException(log,true,"500","订单支付金额不可小于0！");
        }
        //同一订单退款时，缓存存在退款标志，防止同时提交退款；不存在时设置退款标志
        boolean key= !redisUtil.setIfAbsent("outpatient-service:pay:order:Refund"+param.getOriOrderNo(),param.getOriOrderNo(),30L);
        if (key){
            ExceptionUtils.createException(log,true,"500","退费中！请勿重复提交!");
        }
        //查询已支付的收费项目
        LambdaQueryWrapper<OutOrder> outOrderQuery = new LambdaQueryWrapper<>();
        outOrderQuery.eq(OutOrder::getStatus,OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderQuery.eq(OutOrder::getPayOrderNo,param.getOriOrderNo());
        outOrderQuery.eq(OutOrder::getPaymentStatus,PaymentStatusEnum.PAYMENT_COMPLETED.getValue());//查询已支付完成的项目
        outOrderQuery.eq(OutOrder::getTenantId,param.getTenantId());
        // Every normal, paid order under the pay order number is refunded; the caller does not
        // choose a subset as it does in payRefundByICBC.
        List<OutOrder> outOrderList = outOrderMapper.selectList(outOrderQuery);
        if(CollectionUtils.isEmpty(outOrderList)){
            ExceptionUtils.createException(log,true,"500","未找到收费项目！请重试!");
        }
        //查询支付单
        LambdaQueryWrapper<OutOrderPayment> outOrderPaymentQuery = new LambdaQueryWrapper<>();
        outOrderPaymentQuery.eq(OutOrderPayment::getStatus,PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentQuery.eq(OutOrderPayment::getPayOrderNo,param.getOriOrderNo());
        outOrderPaymentQuery.eq(OutOrderPayment::getTenantId,param.getTenantId());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(outOrderPaymentQuery);
        if (outOrderPayment==null){
            ExceptionUtils.createException(log,true,"500","支付订单不存在！");
        }
        ResponseData<List<OutOrder>> responseData = checkOrderList(outOrderList);
        if (!responseData.isSuccess()){
            ExceptionUtils.createException(log,true,"500",responseData.getMsg());
        }
        // Sums are converted to hundredths with intValue() so they can be compared with refundFee.
        // For example, orders of 12.30 and 7.70 give 2000, which must equal refundFee exactly.
        Integer amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add).multiply(new BigDecimal(100)).intValue();
        Integer actualPayment = outOrderList.stream().map(OutOrder::getActualPayment).reduce(BigDecimal.ZERO, BigDecimal::add).multiply(new BigDecimal(100)).intValue();
        // The payment's remaining actual payment, also in hundredths, must not be below refundFee.
        // For example, 20.00 gives 2000, so a refundFee of 2000 passes and 2001 does not.
        Integer actualAmt = outOrderPayment.getActualPayment().multiply(new BigDecimal(100)).intValue();
        if(actualPayment.compareTo(param.getRefundFee())!=0){
            ExceptionUtils.createException(log,true,"500","实付金额与应退金额不一致！");
        }
        if(amount.compareTo(param.getRefundFee())!=0){
            ExceptionUtils.createException(log,true,"500","订单总金额与退款金额不一致！");
        }
        if (actualAmt.compareTo(param.getRefundFee())<0){
            ExceptionUtils.createException(log,true,"500","退款金额不能大于总支付金额！");
        }
        List<OutOrder> drugOrderList = responseData.getData();
        if (!CollectionUtils.isEmpty(drugOrderList)){
            //涉及药品时退药并恢复库存
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(param.getTenantId(),drugOrderList,param.getUserName(),param.getUserId());
            if (!drugResponseData.isSuccess()){
                ExceptionUtils.createException(log,true,"500",drugResponseData.getMsg());
            }
        }
        //退款
        ResponseData refundRes = sdkServiceFeign.refund(param);
        if (!refundRes.isSuccess()){
            ExceptionUtils.createException(log,true,"500","订单退款失败: "+refundRes.getMsg());
        }
        ICBCOrderEntity refundResData = JSON.parseObject(JSON.toJSONString(refundRes.getData()), ICBCOrderEntity.class);
        // As in payRefundByICBC, settleStatus "2" is the only value accepted as a completed
        // refund.
        if (!"2".equals(refundResData.getSettleStatus())){
            ExceptionUtils.createException(log,true,"500","订单退款失败");
        }
        //支付记录变动
        outOrderPayment.setRefundAmount(outOrderPayment.getRefundAmount() == null ? outOrderPayment.getActualPayment() : outOrderPayment.getRefundAmount().add(outOrderPayment.getActualPayment()));
        outOrderPayment.setActualPayment(BigDecimal.ZERO);
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        outOrderPayment.setRefundTime(new Date());
        outOrderPayment.setRefundTransactionNo(outOrderPayment.getPayOrderNo());
        outOrderPayment.setRefundCheckerId(param.getUserId());
        outOrderPayment.setRefundCheckerName(param.getUserName());
        int i = outOrderPaymentMapper.updateById(outOrderPayment);
        if (i==0){
            ExceptionUtils.createException(log,true,"500","变更支付信息失败");
        }
        //退款流水
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> outOrderPaymentRecords =new ArrayList<>();
        for (OutOrder order : outOrderList) {
                order.setRefundAmount(order.getActualPayment());
                order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
                // Orders whose delivery status is DELIVERY_SHIPPED go back to DELIVERY_REQUIRED
                // before their refund record copies that status.
                if (order.getDeliveryStatus().equals(DeliveryStatusEnum.DELIVERY_SHIPPED.getValue())){
                    order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REQUIRED.getValue());
                }
                int num = outOrderMapper.updateById(order);
                if (num==0){
                    throw new RunDisplayException("变更订单信息失败");
                }
                OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
                BeanUtils.copyProperties(outOrderPayment,outOrderPaymentRecord);
                outOrderPaymentRecord.setPaymentTime(new Date());
                outOrderPaymentRecord.setOrderNo(order.getOrderNo());
                outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
                outOrderPaymentRecord.setAmount(order.getAmount().negate());//负数
                outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
                outOrderPaymentRecord.setTotalAmount(order.getAmount());
                outOrderPaymentRecord.setActualPayment(order.getActualPayment().negate());
                outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
                outOrderPaymentRecord.setQuantity(-1);//退款流水
                outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
                outOrderPaymentRecord.setTransactionNumber(transactionNo);
                outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        //保存流水表
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        // The lock is removed after all writes succeed; on earlier exits it stays until it
        // expires.
        redisUtil.del("outpatient-service:pay:order:Refund"+param.getOriOrderNo());
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment,payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return payVo;
    }

    /**
     * 订单收费
     * @param parameter
     * @return
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_COMMITTED)
    @Override
    public ResponseData<FeeBillCreationVo> orderCharge(FeeBillCreationDto parameter) {
        // Turns the listed pending orders into one new payment row. It voids any earlier normal
        // payment row those orders point to, inserts the new row, stamps its number on every order
        // and queues it for the unpaid-timeout check. For pending-account settlement it also pays
        // at once. The key is the prefix plus the outpatient number, so one visit cannot be billed
        // twice at the same moment.
        boolean key= !redisUtil.setIfAbsent("outpatient-service:pay:order:"+parameter.getOutpatientNo(),parameter.getOutpatientNo(),30L);
        if (key){
            return ResponseData.error("请勿重复收费!请刷新重试！");
        }
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        // This query has no tenant filter. The matched rows must be normal and pending, and their
        // count must equal the requested count, so a stale or repeated order number fails the
        // check, because IN returns each row once.
        queryWrapper.in("order_no",parameter.getOrderNoList()).eq("status",OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status",PaymentStatusEnum.PAYMENT_PENDING.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapper);
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != parameter.getOrderNoList().size()){
            return ResponseData.error("订单待支付数量不符！请刷新重试!");
        }
        //校验  线上线下
        ResponseData  responseData = checkOnLineOFFLineList(outOrderList,parameter.getOperatorSource());
        if (!responseData.isSuccess()){
            return responseData;
        }
        //2.计算费用
        QueryWrapper<AdmissionEntity> queryWrapperAdmission = new QueryWrapper<>();
        queryWrapperAdmission.eq("outpatient_no", parameter.getOutpatientNo());
        // The admission for the outpatient number supplies the patient id and name for the new
        // payment row, and for pending-account settlement the patient's record number, sex, card
        // and phone. selectOne expects one admission per number.
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryWrapperAdmission);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            return ResponseData.error("挂号信息查询失败！");
        }
        // Both sums must equal what the client sent. Otherwise the method skips the block below
        // and ends with the amount-mismatch error.
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (amount.compareTo(parameter.getAmount()) == 0 && totalAmount.compareTo(parameter.getTotalAmount()) == 0) {
            // pendingAmount is optional, but when it is sent it must equal the orders' total. For
            // example, a total of 120 with pendingAmount 100 is rejected.
            if (parameter.getPendingAmount()!=null&&totalAmount.compareTo(parameter.getPendingAmount()) != 0){
                return ResponseData.error("挂账金额不匹配！");
            }
            //查询是否已经创建过支付订单，有的话置为作废
            List<String> paymentNos = outOrderList.stream().filter(s-> StringUtils.isNotEmpty(s.getPayOrderNo())).map(OutOrder::getPayOrderNo).distinct().collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(paymentNos)) {
                QueryWrapper<OutOrderPayment> queryWrapper1 = new QueryWrapper<>();
                queryWrapper1.in("pay_order_no",paymentNos);
                queryWrapper1.eq("status",OutpatientDataStatusEnum.NORMAL.getValue());
                List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(queryWrapper1);
                if (!CollectionUtils.isEmpty(outOrderPayments)) {
                    List<Integer> payIds = outOrderPayments.stream().map(x -> x.getId()).distinct().collect(Collectors.toList());
                    //将支付记录置为作废
                    outOrderPaymentMapper.updateStatusByIds(payIds, PaymentRecordsStatusEnum.STATUS_VOID.getValue());
                }
            }
            //3.支付记录暂存表
            OutOrderPayment outOrderPayment = newOutOrderPayment(admissionEntity, parameter, outOrderList);
            // Pending-account settlement requires a project number. The row is then created with
            // payment method PAY_PENDINGACCOUNT and payment type ONLINE_PAYMENT before it is
            // inserted.
            if (SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getValue().equals(parameter.getSettlementMethod())){//挂账
                if(StringUtils.isEmpty(parameter.getProjectNo())){
                    return ResponseData.error(SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getDesc()+"-项目编号不能为空");
                }
                outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_PENDINGACCOUNT.getValue());
                outOrderPayment.setPaymentType(PaymentTypeEnum.ONLINE_PAYMENT.getValue());
            }
            // insert must affect exactly one row. The RunDisplayException thrown otherwise rolls
            // back the voiding above, because rollbackFor covers Exception.
            int size = outOrderPaymentMapper.insert(outOrderPayment);
            if (size != 1) {
                log.error("支付订单创建失败");
                throw new RunDisplayException("支付订单创建失败！");
            }
            pushEtube(outOrderPayment);
            //5.将支付单号更新到订单
            for (OutOrder order : outOrderList) {
                // Each order is linked to the new pay order number. Any update that does not
                // change exactly one row aborts and rolls back the whole charge.
                order.setPayOrderNo(outOrderPayment.getPayOrderNo());
                int num = outOrderMapper.updateById(order);
                if (num != 1) {
                    log.error("订单变更失败");
                    throw new RunDisplayException("支付订单创建失败！");
                }
            }
            //6.将订单添加到 延时超时并且未支付的队列中
            RabbitMqUtils.sendOrderTimeoutAndUnpaid(rabbitTemplate, outOrderPayment.getPayOrderNo());
            //7.做支付处理
            redisUtil.del("outpatient-service:pay:order:"+parameter.getOutpatientNo());
            FeeBillCreationVo feeBillCreationVo = new FeeBillCreationVo();
            feeBillCreationVo.setPayOrderNo(outOrderPayment.getPayOrderNo());
            // Only pending-account settlement pays immediately. For every other settlement method
            // the method returns just the new pay order number with no transaction number.
            if (SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getValue().equals(parameter.getSettlementMethod())) {
                PaymentMethodEnum paymentMethodEnum = PaymentMethodEnum.getEnum(outOrderPayment.getPaymentMethod());
                if(paymentMethodEnum==null){
                    return ResponseData.error(paymentMethodEnum.getDesc()+"-没有当前支付方式！");
                }
                // PayFactory picks the PayService registered for the row's payment method. A null
                // result means no strategy is available, and the charge ends with an error.
                PayService paymentService = PayFactory.getPaymentService(outOrderPayment.getPaymentMethod());
                if (paymentService == null){
                    return ResponseData.error(paymentMethodEnum.getDesc()+"-当前支付方式暂不可用！");
                }
                PayDto payDto = new PayDto();
                payDto.setOperatorId(parameter.getOperatorId());
                payDto.setOperatorName(parameter.getOperatorName());
                payDto.setTenantId(parameter.getTenantId());
                payDto.setAmount(amount);
                payDto.setProjectNo(parameter.getProjectNo());
                payDto.setTotalAmount(totalAmount);
                payDto.setPendingAmount(parameter.getPendingAmount());
                payDto.setPaymentType(PaymentTypeEnum.ONLINE_PAYMENT.getValue());
                payDto.setPaymentMethod(paymentMethodEnum.getValue());
                payDto.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
                // The admission's sex is parsed with Integer.valueOf, so it must hold a numeric
                // string.
                payDto.setPatientSex(Integer.valueOf(admissionEntity.getPatientSex()));
                payDto.setPatientCardNo(admissionEntity.getPatientCardNo());
                payDto.setPhone(admissionEntity.getPhone());
                // The chosen PayService receives the request, the new payment row and the orders.
                // A failed result is thrown so that the new row and the order links roll back.
                ResponseData<PayVo> payVoResponseData = paymentService.firstPayment(payDto, paymentMethodEnum,outOrderPayment,outOrderList);
                if (!payVoResponseData.isSuccess()) {
                    throw new RunDisplayException(payVoResponseData.getMsg());
                }
                feeBillCreationVo.setTransactionNumber(payVoResponseData.getData().getTransactionNumber());
            }
            return ResponseData.success(feeBillCreationVo);
        }
        // Reached when amount or totalAmount differs from the orders' sums, for example when one
        // order's price changed after the client loaded it.
        return ResponseData.error("支付金额不匹配！");
    }


    /**
     * 验证线上线下可操作性
     */
    private ResponseData checkOnLineOFFLineList(List<OutOrder> outOrderList, String operatorSource) {
        // The checks run in this order. An IHOS_ONLINE operator may act on any orders. Otherwise
        // online and offline orders may never be mixed, an ONLINE operator may act only on online
        // orders, any other non-blank source except OFFLINE passes, and a blank or OFFLINE
        // operator may act only on offline orders.
        if (SourceEnum.IHOS_ONLINE.getValue().equals(operatorSource)) {
            return ResponseData.success();
        }
        // An order whose source is blank counts as offline. For example, one order with no source
        // and one ONLINE order form a mix and are rejected.
        List<OutOrder> offlineList = outOrderList.stream().filter(x -> StringUtils.isEmpty(x.getSource()) || !SourceEnum.ONLINE.getValue().equals(x.getSource())).collect(Collectors.toList());
        List<OutOrder> onlineList = outOrderList.stream().filter(x -> SourceEnum.ONLINE.getValue().equals(x.getSource())).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(offlineList)&&!CollectionUtils.isEmpty(onlineList)){
            return ResponseData.error("线下线上订单不允许同时操作!");
        }
        // With no offline orders present, every order here is online or the list is empty, and
        // both cases pass for an ONLINE operator.
        if (SourceEnum.ONLINE.getValue().equals(operatorSource)) {
            if (!CollectionUtils.isEmpty(offlineList)) {
                return ResponseData.error("线上操作不允许操作线下单!");
            }
            return ResponseData.success();
        }
        //源头不是线下也不是空的一律全做
        if (!StringUtils.isEmpty((operatorSource)) && !SourceEnum.OFFLINE.getValue().equals(operatorSource)) {
            return ResponseData.success();
        }
        // Reached only by a blank or OFFLINE operator, who is refused as soon as any online order
        // is present.
        if (!CollectionUtils.isEmpty(onlineList)) {
            return ResponseData.error("线下操作不允许操作线上单！");
        }
        return ResponseData.success();
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<String> cancelPayment(CancelPaymentDto parameter) {
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue()).eq("pay_order_no", parameter.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outOrderPayment)) {
            return ResponseData.error("支付订单不存在！");
        }
        // Any other payment status, such as completed or refunded, cannot be cancelled and returns
        // an error without changes.
        if (!PaymentStatusEnum.PAYMENT_PENDING.getValue().equals(outOrderPayment.getPaymentStatus()) &&
                !PaymentStatusEnum.PAYMENT_CONFIRMED.getValue().equals(outOrderPayment.getPaymentStatus()) &&
                !PaymentStatusEnum.PAYMENT_REQUIRE_CUSTOMER_PASSWORD.getValue().equals(outOrderPayment.getPaymentStatus())) {
            return ResponseData.error("当前状态不可取消！");
        }
        if (SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue().equals(outOrderPayment.getSettlementMethod())) {
            // Only STATUS_MEDICARE_STTLE rows trigger the pre-settlement cancel. Its response is
            // only logged, so a failed remote cancel does not stop the local cancel.
            cancelHsPrePay(outOrderPayment);
        }
        // Only an explicit false gives STATUS_VOID. Both true and null give STATUS_EXPIRED, so a
        // caller that does not set the flag expires the row.
        if (parameter.getIsTimeout() != null && !parameter.getIsTimeout()) {
            outOrderPayment.setStatus(PaymentRecordsStatusEnum.STATUS_VOID.getValue());
        } else {
            outOrderPayment.setStatus(PaymentRecordsStatusEnum.STATUS_EXPIRED.getValue());
        }
        int size = outOrderPaymentMapper.updateById(outOrderPayment);
        if (size != 1) {
            return ResponseData.error("取消失败！");
        }
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.eq("pay_order_no", outOrderPayment.getPayOrderNo())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).in("payment_status", Arrays.asList(PaymentStatusEnum.PAYMENT_PENDING.getValue(), PaymentStatusEnum.PAYMENT_REQUIRE_CUSTOMER_PASSWORD.getValue()));
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrder);
        if (CollectionUtils.isEmpty(outOrderList)) {
            return ResponseData.error("没有订单！");
        }
        for (OutOrder order : outOrderList) {
            // Each order's actualPayment is set back to its total before the status is reset to
            // pending.
            order.setActualPayment(order.getTotalAmount());
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_PENDING.getValue());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
        }
        return ResponseData.success("取消完成");
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<String> recharge(CancelPaymentDto parameter) {
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue()).eq("pay_order_no", parameter.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outOrderPayment)) {
            return ResponseData.error("支付订单不存在！");
        }
        // The updateById result is not checked. The refunded orders are looked up by pay order
        // number even if this update changed nothing.
        outOrderPayment.setNumberCharges(BusinessConstant.TWO);
        outOrderPaymentMapper.updateById(outOrderPayment);

        //按该支付单号下已退款的订单重新生成待支付订单
        QueryWrapper<OutOrder> query = new QueryWrapper<>();
        // in is given a single value here, so it acts like an equality test on pay_order_no.
        query.in("pay_order_no", parameter.getPayOrderNo());
        query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        query.eq("payment_status", PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(query);

        for (OutOrder order : outOrderList) {
            // The clone resets the audit fields, clears the payment, refund, credit, invoice and
            // remark fields, and drops payOrderNo, so orderCharge can later bill it like any new
            // pending order.
            order.setCreateTime(new Date());
            order.setCreateId(parameter.getOperatorId());
            order.setUpdateTime(null);
            order.setUpdateId(null);
            order.setTenantId(parameter.getTenantId());
            order.setActualPayment(null);
            order.setCreditAmount(null);
            order.setRefundAmount(null);
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_PENDING.getValue());
            order.setInvoiceNo(null);
            order.setInvoiceTime(null);
            order.setRemark(null);
            // The clone carries the payment's charge count, which is the TWO set above, so the
            // cloned orders show they are a repeat charge.
            order.setNumberCharges(outOrderPayment.getNumberCharges());
            order.setPayOrderNo(null);
            log.info("订单创建-->新增订单[开始]");
            String orderNo = UUIDUtils.getOrderNo();
            log.info("订单创建-->>生成的订单编号:{}", orderNo);
            order.setOrderNo(orderNo);
            // Clearing the id makes insert create a new row instead of overwriting the refunded
            // original, which keeps its history.
            order.setId(null);
            Integer size = outOrderMapper.insert(order);
            if (size < 1) {
                throw new RunDisplayException("新增订单失败");
            }
        }
        return ResponseData.success( "操作完成!");
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<PayVo> firstPayment(PayDto parameter) {
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue()).eq("pay_order_no", parameter.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outOrderPayment)) {
            return ResponseData.error("支付订单查询异常！");
        }

        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.eq("pay_order_no", outOrderPayment.getPayOrderNo());
        queryOrder.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryOrder.eq("payment_status", PaymentStatusEnum.PAYMENT_PENDING.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrder);
        // At least one normal, pending order must still be attached to the row. An empty list ends
        // the payment with an error.
        if (CollectionUtils.isEmpty(outOrderList)) {
            return ResponseData.error("没有待支付订单！");
        }
        ResponseData responseData = checkOnLineOFFLineList(outOrderList, parameter.getOperatorSource());
        if (!responseData.isSuccess()) {
            return responseData;
        }
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

        // The request amounts must equal the stored row, and the stored row must equal the pending
        // orders' current sums. For example, a row of 50 whose pending orders now total 45,
        // because one order is no longer pending, fails the second check.
        if (outOrderPayment.getAmount().compareTo(parameter.getAmount()) != 0 || outOrderPayment.getTotalAmount().compareTo(parameter.getTotalAmount()) != 0) {
            return ResponseData.error("支付金额异常！订单应收金额:" + outOrderPayment.getTotalAmount());
        }

        if (amount.compareTo(outOrderPayment.getAmount()) != 0 || totalAmount.compareTo(outOrderPayment.getTotalAmount()) != 0) {
            return ResponseData.error("订单金额异常！订单应收金额:" + totalAmount);
        }
        //根据支付方式 进行支付
        PaymentMethodEnum paymentMethodEnum = PaymentMethodEnum.getEnum(parameter.getPaymentMethod());
        if (paymentMethodEnum == null) {
            return ResponseData.error("没有当前支付方式！");
        }
        PayService paymentService = PayFactory.getPaymentService(paymentMethodEnum.getValue());
        if (paymentService == null) {
            return ResponseData.error("当前支付方式暂不可用！");
        }
        ResponseData<PayVo> payVoResponseData = paymentService.firstPayment(parameter, paymentMethodEnum, outOrderPayment, outOrderList);
        if (payVoResponseData.isSuccess()) {
            // The upload runs on the common ForkJoinPool, outside this method's transaction. It
            // receives the same row and order objects the strategy worked on, and its outcome
            // never reaches the caller.
            CompletableFuture.runAsync(() -> {
                uploadHsFee(outOrderPayment, outOrderList);
            });
        }
        return payVoResponseData;
    }



    /**
     *
     * 医保上传：个人自费与预结算走4201交易，医保结算走4301交易
     *
     * **/
    private void uploadHsFee(OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        // Returns quietly when no admission matches the row's outpatient number and tenant, so
        // nothing is uploaded or logged. Settlement methods outside both branches below also
        // upload nothing.
        LambdaQueryWrapper<AdmissionEntity> admissionQueryWrapper = Wrappers.lambdaQuery();
        admissionQueryWrapper.eq(outOrderPayment.getTenantId()!=null,AdmissionEntity::getTenantId,outOrderPayment.getTenantId());
        admissionQueryWrapper.eq(AdmissionEntity::getOutpatientNo,outOrderPayment.getOutpatientNo());
        AdmissionEntity admissionEntity=admissionMapper.selectOne(admissionQueryWrapper);
        if(admissionEntity==null){
            return;
        }
        // Drug orders are the three types of isPrescriptionOrder. Their distinct, non-null
        // prescription numbers key the drug rows loaded below.
        List<String> prescriptionNos = outOrderList.stream()
                .filter(order -> isPrescriptionOrder(order.getOrderType()))
                .map(OutOrder::getPrescriptionNo)
                .distinct()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Treatment orders keep their treatment id in prescriptionNo. That value is matched
        // against OutTreatmentDetails.outTreatmentId.
        List<String> treatmentNos = outOrderList.stream()
                .filter(order -> isTreatmentOrder(order.getOrderType()))
                .map(OutOrder::getPrescriptionNo)
                .distinct()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        /**
         * 获取门诊就诊费 主要获取就诊费金额
         * **/
        OutOrder outVisitOrder =new OutOrder();
        // Counts the orders that are neither drug nor treatment, such as registration.
        // outVisitOrder ends as the last such order and supplies the registration fee; with none
        // it stays an empty OutOrder with a null total.
        Integer naturalNumber = 0;
        for (OutOrder outOrder:outOrderList){
            if(!isPrescriptionOrder(outOrder.getOrderType())&&!isTreatmentOrder(outOrder.getOrderType())){
                naturalNumber++;
                outVisitOrder =outOrder;
            }
        }
        Map<String,List<HsCodeDto>> codeMap = new LinkedHashMap<>();
        List<OutPrescriptionDrug> dbPrescDrugs = new ArrayList<>();
        // Drug rows are read only for normal status and the row's tenant, and are then grouped by
        // prescription number into code entries.
        if (!prescriptionNos.isEmpty()){
            LambdaQueryWrapper<OutPrescriptionDrug> prescQuery = Wrappers.lambdaQuery();
            prescQuery.eq(outOrderPayment.getTenantId()!=null, OutPrescriptionDrug::getTenantId, outOrderPayment.getTenantId());
            prescQuery.eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
            prescQuery.in(OutPrescriptionDrug::getPrescriptionNo, prescriptionNos);
            List<OutPrescriptionDrug> prescDrugs = outPrescriptionDrugMapper.selectList(prescQuery);
            // The raw drug rows are also kept for the rxInfo list of the medical-record upload.
            dbPrescDrugs = prescDrugs;
            Map<String, List<HsCodeDto>> collect = prescDrugs.stream()
                    .collect(Collectors.groupingBy(
                            OutPrescriptionDrug::getPrescriptionNo,
                            Collectors.mapping(prescDrug -> {
                                HsCodeDto hsCodeDto = new HsCodeDto();
                                hsCodeDto.setMedicalInsuranceCode(prescDrug.getMedicalInsuranceCode());
                                hsCodeDto.setMedicalInsuranceName(prescDrug.getMedicalInsuranceName());
                                hsCodeDto.setInternalCode(prescDrug.getInternalCode());
                                hsCodeDto.setInternalName(prescDrug.getDrugName());
                                hsCodeDto.setDoseUsage(prescDrug.getDrugUsage());
                                return hsCodeDto;
                            }, Collectors.toList())
                    ));
            codeMap.putAll(collect);
        }
        if (!treatmentNos.isEmpty()){
            //治疗单明细
            LambdaQueryWrapper<OutTreatmentDetails> treatmentQuery= Wrappers.lambdaQuery();
            treatmentQuery.eq(outOrderPayment.getTenantId()!=null, OutTreatmentDetails::getTenantId, outOrderPayment.getTenantId());
            treatmentQuery.in(OutTreatmentDetails::getOutTreatmentId,treatmentNos);
            List<OutTreatmentDetails> treatmentDetailsList = outTreatmentDetailsMapper.selectList(treatmentQuery);
            Map<String, List<HsCodeDto>> collect =treatmentDetailsList.stream()
                    .collect(Collectors.groupingBy(
                            treatment -> String.valueOf(treatment.getOutTreatmentId()),
                            Collectors.mapping(treatment -> {
                                HsCodeDto hsCodeDto=new HsCodeDto();
                                hsCodeDto.setMedicalInsuranceCode(treatment.getMedicalInsuranceCode());
                                hsCodeDto.setMedicalInsuranceName(treatment.getMedicalInsuranceName());
                                hsCodeDto.setInternalCode(treatment.getTreatmentCode());
                                hsCodeDto.setInternalName(treatment.getTreatmentName());
                                return hsCodeDto;
                            }, Collectors.toList())
                    ));
            codeMap.putAll(collect);
        }
        //遍历获取总条数
        for (Map.Entry<String, List<HsCodeDto>> outEntry : codeMap.entrySet()) {
            List<HsCodeDto> hsCodeDtos = outEntry.getValue();
            naturalNumber = naturalNumber+hsCodeDtos.size();
        }

        //个人自费与预结算
        if(SettlementMethodEnum.STATUS_SELF_FUNDED.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getValue().equals(outOrderPayment.getSettlementMethod())){
            // Self-funded and pending-account payments upload fee details. Each drug or treatment
            // code entry becomes one Feedetail line, and each other order becomes one fixed
            // registration-fee line.
            PayHsUploadRequest payHsUploadRequest =new PayHsUploadRequest();
            payHsUploadRequest.setOpter_type("1");
            payHsUploadRequest.setOpter(String.valueOf(outOrderPayment.getCheckerId()));
            payHsUploadRequest.setOpter_name(outOrderPayment.getCheckerName());
            payHsUploadRequest.setTenantId(outOrderPayment.getTenantId());
            List<Feedetail> feedetailList =new ArrayList<>();
            for(OutOrder outOrder:outOrderList){
                //是否是处方或治疗费
                if(isPrescriptionOrder(outOrder.getOrderType())||isTreatmentOrder(outOrder.getOrderType())){
                    // A drug or treatment order with no code entries, for example because its
                    // detail rows are missing, adds no line at all.
                    List<HsCodeDto> hsCodeDtos = Optional.ofNullable(codeMap.get(outOrder.getPrescriptionNo())).orElse(new ArrayList<>());
                    if(!hsCodeDtos.isEmpty()){
                        for (HsCodeDto hsCodeDto:hsCodeDtos){
                            Feedetail detail =new Feedetail();
                            // setCommon fills the shared fields, and the entry then supplies the
                            // list code, internal code, name and drug usage.
                            detail =setCommon(admissionEntity, codeMap.size()+naturalNumber, outOrderPayment, outOrder, detail);
                            detail.setMed_list_codg(hsCodeDto.getMedicalInsuranceCode());
                            detail.setMedins_list_codg(hsCodeDto.getInternalCode());
                            detail.setMedins_list_name(hsCodeDto.getInternalName());
                            detail.setProdname(hsCodeDto.getInternalName());
                            detail.setTcmdrug_used_way(hsCodeDto.getDoseUsage());
                            feedetailList.add(detail);
                        }
                    }
                }else{
                    Feedetail detail =new Feedetail();
                    detail =setCommon(admissionEntity,  codeMap.size()+naturalNumber, outOrderPayment, outOrder, detail);
                    // The registration-fee line uses fixed list and item codes and fixed names. It
                    // takes only its price from the order, through setCommon.
                    detail.setMed_list_codg("001101000010000-110100001");
                    detail.setMedins_list_codg("000001");
                    detail.setMedins_list_name("门诊挂号费");
                    detail.setProdname("门诊挂号费");
                    detail.setTcmdrug_used_way("门诊挂号费");
                    feedetailList.add(detail);
                }
            }
            payHsUploadRequest.setFeedetail(feedetailList);
            // The upload log is written whatever the outcome. It records type "4201", the
            // serialised request, the response message, and status 1 or 0 from isSuccess.
            ResponseData responseData = hsServiceFeign.selfPatientDetailUpload(payHsUploadRequest);
            HsUploadLog hsUploadLog =new HsUploadLog();
            hsUploadLog.setHsUploadId(outOrderPayment.getPayOrderNo());
            hsUploadLog.setHsUploadType("4201");
            hsUploadLog.setTenantId(outOrderPayment.getTenantId());
            hsUploadLog.setCreateId(outOrderPayment.getCheckerId());
            hsUploadLog.setCreateName(outOrderPayment.getCheckerName());
            hsUploadLog.setCreateTime(new Date());
            hsUploadLog.setUpdateTime(new Date());
            hsUploadLog.setParam(JSONObject.toJSONString(payHsUploadRequest));
            hsUploadLog.setLogMessage(responseData.getMsg());
            hsUploadLog.setStatusCode(responseData.isSuccess()?1:0);
            hsServiceFeign.hsUploadLogSave(hsUploadLog);
            System.out.println();

        }else if(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN_OTHER.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_MEDICARE_STTLE_OUT_PRVN_OTHER.getValue().equals(outOrderPayment.getSettlementMethod())){
            // The four Hs settlement methods upload a medical record instead. It holds case
            // information, every diagnosis, registration data and the prescription drugs, and is
            // logged as type "4301" under the row's setl_id.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            MedicalRecordRequest medicalRecordRequest=new MedicalRecordRequest();
            medicalRecordRequest.setOpter_type("1");
            medicalRecordRequest.setOpter(String.valueOf(outOrderPayment.getCheckerId()));
            medicalRecordRequest.setOpter_name(outOrderPayment.getCheckerName());
            medicalRecordRequest.setTenantId(outOrderPayment.getTenantId());
            //查询门诊病历资料
            LambdaQueryWrapper<OutMedicalRecord> outMedicalRecordQueryWrapper =Wrappers.lambdaQuery();
            outMedicalRecordQueryWrapper.eq(outOrderPayment.getTenantId()!=null, OutMedicalRecord::getTenantId, outOrderPayment.getTenantId());
            outMedicalRecordQueryWrapper.eq(OutMedicalRecord::getStatus,OutpatientDataStatusEnum.NORMAL.getValue());
            outMedicalRecordQueryWrapper.eq(OutMedicalRecord::getOutpatientNo,admissionEntity.getOutpatientNo());
            OutMedicalRecord outMedicalRecord=outMedicalRecordMapper.selectOne(outMedicalRecordQueryWrapper);

            // Case information is sent only when the visit has a normal medical record. Its date
            // is the admission's visit time, formatted yyyy-MM-dd HH:mm:ss.
            if(outMedicalRecord!=null){
                List<Caseinfo> caseinfo=new ArrayList<>();
                Caseinfo lastCaseinfo =new Caseinfo();
                lastCaseinfo.setAlgs(outMedicalRecord.getAllergyHistoryText());
                lastCaseinfo.setChfcomp(outMedicalRecord.getChiefComplaint());
                lastCaseinfo.setDspo_opnn(outMedicalRecord.getHandleOpinion());
                lastCaseinfo.setDept_code(String.valueOf(admissionEntity.getDeptId()));
                lastCaseinfo.setDept_name(admissionEntity.getDeptName());
                String mdtrt_date = sdf.format(admissionEntity.getVisitTime());
                lastCaseinfo.setMdtrt_date(mdtrt_date);
                lastCaseinfo.setVali_flag("1");
                caseinfo.add(lastCaseinfo);
                medicalRecordRequest.setCaseinfo(caseinfo);
            }
            //门诊诊断资料
            LambdaQueryWrapper<OutMedicalRecordDiagnosis> outMedicalRecordDiagnosisQueryWrapper =Wrappers.lambdaQuery();
            outMedicalRecordDiagnosisQueryWrapper.eq(outOrderPayment.getTenantId()!=null, OutMedicalRecordDiagnosis::getTenantId, outOrderPayment.getTenantId());
            outMedicalRecordDiagnosisQueryWrapper.eq(OutMedicalRecordDiagnosis::getOutpatientNo,admissionEntity.getOutpatientNo());
            List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnosisList=outMedicalRecordDiagnosisMapper.selectList(outMedicalRecordDiagnosisQueryWrapper);
            List<DiseInfo> diseInfoList =new ArrayList<>();
            // mainDiag counts diagnoses in the order they are returned, so only the first one gets
            // the main flag "1".
            Integer mainDiag =0;
            for (OutMedicalRecordDiagnosis outMedicalRecordDiagnosis:outMedicalRecordDiagnosisList){
                mainDiag++;
                DiseInfo diseInfo =new DiseInfo();
                //全国医保代码
                diseInfo.setDiag_code(outMedicalRecordDiagnosis.getHsIcdCode());
                diseInfo.setDiag_name(outMedicalRecordDiagnosis.getHsDiagnosis());
                if(mainDiag==1){
                    //主诊断
                    diseInfo.setMaindiag_flag("1");
                }else{
                    //主诊断
                    diseInfo.setMaindiag_flag("0");
                }
                // diagnosticType 1 also sets tcm_diag_flag "1" and repeats the hs code and name as
                // the tcm disease code and name. Every other type gets flag "0".
                if(outMedicalRecordDiagnosis.getDiagnosticType()==1){
                    //中医诊断
                    diseInfo.setTcm_diag_flag("1");
                    //代码
                    diseInfo.setTcm_dise_code(outMedicalRecordDiagnosis.getHsIcdCode());
                    //名称
                    diseInfo.setTcm_dise_name(outMedicalRecordDiagnosis.getHsDiagnosis());
                }else{
                    //中医诊断
                    diseInfo.setTcm_diag_flag("0");
                }
                diseInfo.setVali_flag("1");
                diseInfoList.add(diseInfo);
            }
            medicalRecordRequest.setDiseInfo(diseInfoList);

            Rgstinfo rgstinfo  =new Rgstinfo();
            rgstinfo.setFstdiag_flag("0");
            rgstinfo.setMdtrt_flag("1");
            //就诊id
            rgstinfo.setMdtrt_id(outOrderPayment.getMdtrtId());
            //就诊流水号 自己定义
            rgstinfo.setMdtrt_sn(admissionEntity.getOutpatientNo());
            rgstinfo.setPsn_no(outOrderPayment.getPsnNo());
            //支付方式
            rgstinfo.setMedfee_paymtd_code(String.valueOf(outOrderPayment.getPaymentMethod()));
            rgstinfo.setRetnr_flag("0");
            // The registration time is the admission's creation time in the same date format.
            String  rgst_retnr_time =sdf.format(admissionEntity.getCreateTime());
            rgstinfo.setRgst_retnr_time(rgst_retnr_time);
            //挂号费用
            rgstinfo.setRgst_serv_fee(outVisitOrder.getTotalAmount()==null?BigDecimal.ZERO:outVisitOrder.getTotalAmount().setScale(2, RoundingMode.HALF_UP));
            //门诊类型
            rgstinfo.setRgst_type_code("11");
            //普通挂号
            rgstinfo.setRgst_way_code("11");
            rgstinfo.setVali_flag("1");
            medicalRecordRequest.setRgstinfo(rgstinfo);
            // One rxInfo entry is sent per drug row loaded above. This list is filled only when
            // the payment included drug orders.
            if(!dbPrescDrugs.isEmpty()){
                List<RxInfo> rxInfoList =new ArrayList<>();
                for (OutPrescriptionDrug dbPrescDrug:dbPrescDrugs){
                    RxInfo rxInfo =new RxInfo();
                    rxInfo.setBas_medn_flag("1");
                    rxInfo.setDrug_dosform(dbPrescDrug.getDosageForm());
                    rxInfo.setDrug_spec(dbPrescDrug.getSpecification());
                    rxInfo.setRx_no(dbPrescDrug.getPrescriptionNo());
                    rxInfo.setVali_flag("1");
                    rxInfo.setRx_item_type_code(dbPrescDrug.getInternalCode());
                    rxInfo.setRx_item_type_name(dbPrescDrug.getDrugName());
                    rxInfo.setMedc_days(dbPrescDrug.getMedicationDays());
                    rxInfoList.add(rxInfo);
                }
                medicalRecordRequest.setRxInfo(rxInfoList);
            }

            ResponseData responseData = hsServiceFeign.outTreatRecord(medicalRecordRequest);
            HsUploadLog hsUploadLog =new HsUploadLog();
            // The log entry is keyed by the settlement id rather than the pay order number, which
            // differs from the fee-detail branch.
            hsUploadLog.setHsUploadId(outOrderPayment.getSetlId());
            hsUploadLog.setHsUploadType("4301");
            hsUploadLog.setTenantId(outOrderPayment.getTenantId());
            hsUploadLog.setCreateId(outOrderPayment.getCheckerId());
            hsUploadLog.setCreateName(outOrderPayment.getCheckerName());
            hsUploadLog.setCreateTime(new Date());
            hsUploadLog.setUpdateTime(new Date());
            hsUploadLog.setParam(JSONObject.toJSONString(medicalRecordRequest));
            hsUploadLog.setLogMessage(responseData.getMsg());
            hsUploadLog.setStatusCode(responseData.isSuccess()?1:0);
            hsServiceFeign.hsUploadLogSave(hsUploadLog);
            System.out.println();
        }
    }


    /**
     * Fills the fields shared by every Feedetail line from the admission, payment and order. cnt
     * is the count passed in, det_item_fee_sumamt is the whole payment total, and pric is this
     * order's total, each rounded half-up to 2 decimals.
     */
    private Feedetail setCommon(AdmissionEntity admissionEntity, Integer naturalNumber, OutOrderPayment outOrderPayment,OutOrder outOrder,Feedetail detail){
        detail.setPsn_name(admissionEntity.getPatientName());
        detail.setBilg_dept_codg(String.valueOf(admissionEntity.getDeptId()));
        detail.setBilg_dept_name(admissionEntity.getDeptName());
        detail.setBilg_dr_codg(String.valueOf(admissionEntity.getDoctorId()));
        detail.setBilg_dr_name(admissionEntity.getDoctorName());
        //对照科室
        detail.setAcord_dept_codg(String.valueOf(admissionEntity.getDeptId()));
        detail.setAcord_dept_name(admissionEntity.getDeptName());
        detail.setOrders_dr_code(String.valueOf(admissionEntity.getDoctorId()));
        detail.setOrders_dr_name(admissionEntity.getDoctorName());
        //人员证件类型
        detail.setPsn_cert_type("1");
        detail.setCertno(admissionEntity.getPatientCardNo());
        //划价收费交易流水号
        detail.setChrg_bchno(outOrderPayment.getPayOrderNo());
        //收费单据号 payOrderNo
        detail.setFeedetl_sn(outOrderPayment.getPayOrderNo());
        //数量
        detail.setCnt(BigDecimal.valueOf(naturalNumber));
        //金额
        detail.setDet_item_fee_sumamt(outOrderPayment.getTotalAmount()!=null?outOrderPayment.getTotalAmount().setScale(2, RoundingMode.HALF_UP):BigDecimal.ZERO);
        //价格
        detail.setPric(outOrder.getTotalAmount()!=null?outOrder.getTotalAmount().setScale(2, RoundingMode.HALF_UP):BigDecimal.ZERO);
        //出院带药标志
        detail.setDscg_tkdrug_flag("0");
        //外检标志
        detail.setEtip_flag("0");
        // A new SimpleDateFormat is made on every call, so the asynchronous uploads share no
        // formatter state. paymentTime must be set on the row, because formatting a null date
        // throws.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fee_ocur_time = sdf.format(outOrderPayment.getPaymentTime());
        //费用发生时间
        detail.setFee_ocur_time(fee_ocur_time);
        //门诊号
        detail.setIpt_otp_no(admissionEntity.getOutpatientNo());
        detail.setMdtrt_sn(admissionEntity.getOutpatientNo());
        //医疗收费项目类别
        String orderType =outOrder.getOrderType();
        // getHsValue looks up the HsOrderTypeEnum entry for the order type. The Optional then
        // reads that entry's hs value and leaves med_chrgitm_type null for unmapped types.
        detail.setMed_chrgitm_type(Optional.ofNullable(HsOrderTypeEnum.getHsValue(orderType))
                .map(HsOrderTypeEnum::getHsValue)
                .orElse(null));
        //医疗类别
        detail.setMed_type("11");
        return detail;
    }


    /**
     * Three drug order types only. Cloud drug orders are not included, so uploadHsFee treats them
     * like registration orders and sends the fixed registration line for them.
     */
    private boolean isPrescriptionOrder(String orderType) {
        return OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(orderType) ||
                OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(orderType) ||
                OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(orderType);
    }


    /**
     * 是否为检查、检验、治疗等项目类订单
     */
    private boolean isTreatmentOrder(String orderType) {
        // Fourteen treatment-like order types. DIAGNOSIS_TREATMENT_ORDERS, which checkItemStatus
        // does check, is not listed, so uploadHsFee treats it like registration.
        return OrderTypeEnum.REGISTERED_INSPECTION_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_INSPECT_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_TREATMENT_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_OPERATION_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_ANAESTHESIA_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_NURSING_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_DIET_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_OXYGEN_THERAPY_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_MATERIAL_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_PATROL_VEHICLE_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_MATERIAL_PROJECTS_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_SERVICER_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_BLOOD_TRANSFUSION_ORDERS.getValue().equals(orderType)
                || OrderTypeEnum.REGISTERED_OTHER_PROJECTS_ORDERS.getValue().equals(orderType);
    }


    @Override
    @Transactional(rollbackFor=Exception.class)
    public ResponseData<PayRefundVo> firstPayRefund(PayRefundDto parameter) {
        // This is the same lock key as the ByICBC refunds, so refunds of one payment cannot
        // overlap across these entry points.
        boolean key = !redisUtil.setIfAbsent("outpatient-service:pay:order:Refund" + parameter.getPayOrderNo(), parameter.getPayOrderNo(), 30L);
        if (key) {
            return ResponseData.error("退费中！请勿重复提交!");
        }
        //查询已支付订单
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.in("order_no", parameter.getOrderNoList()).eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status", PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrder);
        // Every requested order must still be normal and paid. A count mismatch, such as one
        // already refunded, rejects the whole request.
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != parameter.getOrderNoList().size()) {
            return ResponseData.error("已支付订单与退款订单数量不符！请重试!");
        }

        //筛选门诊处方药品订单
        ResponseData<List<OutOrder>> responseData = checkOrderList(outOrderList);
        if (!responseData.isSuccess()) {
            return ResponseData.error(responseData.getMsg());
        }

        //线上线下订单是否混合
        ResponseData responseData1 = checkOnLineOFFLineList(outOrderList, parameter.getOperatorSource());
        if (!responseData1.isSuccess()) {
            return responseData1;
        }

        //查询已支付记录
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue()).eq("pay_order_no", parameter.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outOrderPayment)) {
            return ResponseData.error("不存在该支付订单！");
        }

        //比对应退金额实付总金额
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal actualPayment = outOrderList.stream().map(OutOrder::getActualPayment).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Three amount checks, the same as in payRefundByICBC. Summed actualPayment must equal
        // refundableAmount, summed amount must equal refundAmount, and the payment's remaining
        // actualPayment must cover refundAmount.
        if (actualPayment.compareTo(parameter.getRefundableAmount()) != 0) {
            return ResponseData.error("实付金额与应退金额不一致！");
        }
        if (amount.compareTo(parameter.getRefundAmount()) != 0) {
            return ResponseData.error("订单总金额与退款金额不一致！");
        }
        if (outOrderPayment.getActualPayment().compareTo(parameter.getRefundAmount()) < 0) {
            return ResponseData.error("退款金额不能大于总支付金额！");
        }
        //支付方式
        PaymentMethodEnum paymentMethodEnum = PaymentMethodEnum.getEnum(outOrderPayment.getPaymentMethod());
        if (paymentMethodEnum == null) {
            return ResponseData.error("没有当前支付方式！");
        }
        PayService paymentService = PayFactory.getPaymentService(paymentMethodEnum.getValue());
        if (paymentService == null) {
            return ResponseData.error("当前支付方式暂不可用！");
        }

        //退还药品库存
        List<OutOrder> drugOrderList = responseData.getData();
        // Drug stock is returned before the strategy refund, using the operator from the request.
        if (!CollectionUtils.isEmpty(drugOrderList)) {
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(parameter.getTenantId(), drugOrderList, parameter.getOperatorName(), parameter.getOperatorId());
            if (!drugResponseData.isSuccess()) {
                return ResponseData.error(drugResponseData.getMsg());
            }
        }
        ResponseData<PayRefundVo> payRefundVoResponseData = paymentService.firstPayRefund(parameter, paymentMethodEnum, outOrderPayment, outOrderList);
        // The lock is removed whether or not the strategy's refund succeeded, but not when it
        // throws.
        redisUtil.del("outpatient-service:pay:order:Refund" + parameter.getPayOrderNo());
        return payRefundVoResponseData;
    }



    /**
     * 筛选门诊处方药品订单
     *
     * @param outOrderList
     * @return
     */
    private ResponseData<List<OutOrder>> checkOrderList(List<OutOrder> outOrderList) {
        // Always succeeds. The data is the orders with one of the three drug types, possibly an
        // empty list, and callers use it to decide whether stock must be returned.
        List<String> orderTypeList = Arrays.asList(OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue(), OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue(), OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue());
        List<OutOrder> orderList = outOrderList.stream().filter(x -> orderTypeList.contains(x.getOrderType())).collect(Collectors.toList());
        return ResponseData.success(orderList);
    }


    /**
     * 支付回调
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<String> paymentCallback(PayNotifyReqVO parameter) {
        // Only a SUCCESS result code proceeds. Records are matched by the notified out-trade
        // number against transaction_number, limited to normal PAYMENT records.
        if (!parameter.getResultCode().equals("SUCCESS")) {
            return ResponseData.error("支付失败！");
        }
        //交易流水
        QueryWrapper<OutOrderPaymentRecord> outOrderPaymentRecordQueryWrapper = new QueryWrapper<>();
        outOrderPaymentRecordQueryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentRecordQueryWrapper.eq("operation_type", OperationTypeEnum.PAYMENT.getValue());
        outOrderPaymentRecordQueryWrapper.eq("transaction_number", parameter.getOutTradeNo());
        List<OutOrderPaymentRecord> outOrderPaymentRecords = outOrderPaymentRecordMapper.selectList(outOrderPaymentRecordQueryWrapper);
        if (CollectionUtils.isEmpty(outOrderPaymentRecords)) {
            return ResponseData.error("找不到支付记录！");
        }
        OutOrderPaymentRecord outOrderPaymentRecord = outOrderPaymentRecords.get(0);
        // Only the first record's status is checked. Anything other than confirmed or waiting for
        // the password means the notification was already handled, so a repeated notification
        // stops here.
        if (!PaymentStatusEnum.PAYMENT_CONFIRMED.getValue().equals(outOrderPaymentRecord.getPaymentStatus()) && !PaymentStatusEnum.PAYMENT_REQUIRE_CUSTOMER_PASSWORD.getValue().equals(outOrderPaymentRecord.getPaymentStatus())) {
            return ResponseData.error("记录已处理！");
        }

        //查询已支付记录
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue()).eq("pay_order_no", outOrderPaymentRecord.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outOrderPayment)) {
            return ResponseData.error("不存在该支付订单！");
        }

        List<String> orderList = outOrderPaymentRecords.stream().map(OutOrderPaymentRecord::getOrderNo).collect(Collectors.toList());
        //查询对应订单
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        // Orders must share the payment row's current payment status, and there must be exactly
        // one per record. For example, three records but only two orders in that status fails the
        // count check.
        queryOrder.in("order_no", orderList).eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status", outOrderPayment.getPaymentStatus());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrder);
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != outOrderPaymentRecords.size()) {
            return ResponseData.error("支付记录数量与订单数量不符！");
        }

        PayService paymentService = PayFactory.getPaymentService(outOrderPayment.getPaymentMethod());
        if (paymentService == null) {
            return ResponseData.error("当前支付方式暂不可用！");
        }
        // The strategy of the payment's stored method receives the orders, records and row to
        // finish the state change.
        return paymentService.paymentCallback(parameter, outOrderList, outOrderPaymentRecords, outOrderPayment);
    }


    /**
     * 退款回调
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<String> refundCallback(RefundCallBackReqVo parameter) {
        // Only a SUCCESS return code proceeds. Records are matched by the notified refund number,
        // limited to normal PAYMENT_REFUND records.
        if (!parameter.getReturnCode().equals("SUCCESS")) {
            return ResponseData.error("退款失败！");
        }
        //交易流水
        QueryWrapper<OutOrderPaymentRecord> outOrderPaymentRecordQueryWrapper = new QueryWrapper<>();
        outOrderPaymentRecordQueryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentRecordQueryWrapper.eq("operation_type", OperationTypeEnum.PAYMENT_REFUND.getValue());
        outOrderPaymentRecordQueryWrapper.eq("transaction_number", parameter.getOutRefundNo());
        List<OutOrderPaymentRecord> outOrderPaymentRecords = outOrderPaymentRecordMapper.selectList(outOrderPaymentRecordQueryWrapper);
        if (CollectionUtils.isEmpty(outOrderPaymentRecords)) {
            return ResponseData.error("找不到支付记录！");
        }
        OutOrderPaymentRecord outOrderPaymentRecord = outOrderPaymentRecords.get(0);
        // Only records still awaiting refund confirmation are processed. Any other status means
        // the notification was already applied.
        if (!PaymentStatusEnum.PAYMENT_REFUND_CONFIRMED.getValue().equals(outOrderPaymentRecord.getPaymentStatus())) {
            return ResponseData.error("记录已处理！");
        }

        //查询已支付记录
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue()).eq("pay_order_no", outOrderPaymentRecord.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (ObjectUtils.isEmpty(outOrderPayment)) {
            return ResponseData.error("不存在该支付订单！");
        }

        List<String> orderList = outOrderPaymentRecords.stream().map(OutOrderPaymentRecord::getOrderNo).collect(Collectors.toList());
        //查询退款确认中的订单
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        // Orders must also still await refund confirmation, one per record. A mismatch stops the
        // callback before the strategy runs.
        queryOrder.in("order_no", orderList).eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status", PaymentStatusEnum.PAYMENT_REFUND_CONFIRMED.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrder);
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != outOrderPaymentRecords.size()) {
            return ResponseData.error("退款记录数量与订单数量不符！");
        }

        PayService paymentService = PayFactory.getPaymentService(outOrderPayment.getPaymentMethod());
        if (paymentService == null) {
            return ResponseData.error("当前支付方式暂不可用！");
        }
        return paymentService.refundCallback(parameter, outOrderList, outOrderPaymentRecords, outOrderPayment);
    }



    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<?> hsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        // medType "14" requires a disease code, and this is checked before any query runs.
        if ("14".equals(hsPreparePayDto.getMedType())) {
            if (StrUtil.isBlank(hsPreparePayDto.getDiseCodg())) {
                return ResponseData.error("预结算失败，慢病结算备案病种不可为空！");
            }
        }

        QueryWrapper<OutOrder> queryWrapperOrder = new QueryWrapper<>();
        queryWrapperOrder.in("order_no", hsPreparePayDto.getOrderNoList())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_PENDING.getValue());

        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapperOrder);
        //如果结算备注多种就是不能做一起结算
        List<String> uniqueRemarks = outOrderList.stream()
                .filter(item ->
                        //不包括这个类型
                        !OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue()
                                .equals(item.getOrderType())
                )
                .filter(item ->
                        //不包括这个类型
                        !OrderSettleTypeEnum.HS_SELF.getCode().equals(item.getSettleTypeCode())
                )
                .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
        if (uniqueRemarks.size() > 1) {
            return ResponseData.error("预结算失败：当前订单存在多种支付方式:" + String.join("、", uniqueRemarks) + "不可一起结算！");
        }

        //是否有现金自费的订单
        boolean hasCashSelfOrder = outOrderList.stream().anyMatch(item -> {
            return  OrderSettleTypeEnum.CASH_SELF.getCode().equals(item.getSettleTypeCode());
        });

        if (hasCashSelfOrder) {
            return ResponseData.error("预结算失败：当前订单存在需要现金自费的收费项目不可参与医保结算！");
        }

        // For medType "14", registration orders and HS_SELF orders are refused. Both must go
        // through the ordinary outpatient type instead.
        if ("14".equals(hsPreparePayDto.getMedType())) {
            //挂号费不可走慢特病结算
            List<String> registrationFee = outOrderList.stream()
                    .filter(item -> OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(item.getOrderType()))
                    .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
            if (!registrationFee.isEmpty()) {
                return ResponseData.error("预结算失败：挂号费只能走普通门诊，不可慢病结算");
            }


            //是否有医保自费的订单
            List<String> hsSelf = outOrderList.stream()
                    .filter(item -> OrderSettleTypeEnum.HS_SELF.getCode().equals(item.getSettleTypeCode()))
                    .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
            //如果有医保自费不可以用慢特病结算
            if (!hsSelf.isEmpty()) {
                return ResponseData.error("预结算失败：当前订单存在医保自费的收费项目，医保自费只能走普通门诊，不可慢病结算");
            }
        }

        //算出预结算金额
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        FeeBillCreationDto feeBillCreationDto = new FeeBillCreationDto();
        feeBillCreationDto.setOrderNoList(hsPreparePayDto.getOrderNoList());
        // new Integer parses the operator id string, so a non-numeric operator throws
        // NumberFormatException.
        feeBillCreationDto.setOperatorId(new Integer(hsPreparePayDto.getOpter()));
        feeBillCreationDto.setOperatorName(hsPreparePayDto.getOpter_name());
        feeBillCreationDto.setTenantId(hsPreparePayDto.getTenantId());
        feeBillCreationDto.setTotalAmount(totalAmount);
        feeBillCreationDto.setAmount(amount);

        feeBillCreationDto.setOutpatientNo(hsPreparePayDto.getOutpatientNo());
        feeBillCreationDto.setPayOrderName(hsPreparePayDto.getPayOrderName());

        //按参保地区划确定结算方式
        if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && "369900".equals(hsPreparePayDto.getInsuplcAdmdvs())) {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) &&
                hsPreparePayDto.getInsuplcAdmdvs().startsWith("36") &&
                !hsPreparePayDto.getInsuplcAdmdvs().startsWith("3601")) {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN_OTHER.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) &&
                !hsPreparePayDto.getInsuplcAdmdvs().startsWith("36")) {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_OUT_PRVN_OTHER.getValue());
        } else {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue());
        }
        feeBillCreationDto.setOperatorSource(hsPreparePayDto.getOperatorSource());
        // orderCharge is called on this object, so it runs inside this transaction rather than
        // through the Spring proxy. It also takes the visit key and returns its error response
        // unchanged.
        ResponseData<FeeBillCreationVo> orderCharge = orderCharge(feeBillCreationDto);

        if (Objects.isNull(orderCharge) || orderCharge.isError()) {
            //如果订单支付创建失败直接返回
            return orderCharge;
        }
        // The new pay order number becomes the charge batch number of every detail line and the
        // Redis cache key.
        hsPreparePayDto.setPayOrderNo(orderCharge.getData().getPayOrderNo());
        RegPayInfoRequest regPayInfoRequest = new RegPayInfoRequest();

        BeanUtils.copyProperties(hsPreparePayDto, regPayInfoRequest);
        RegistrationRequest registrationRequest = new RegistrationRequest();
        registrationRequest.setCard_sn(hsPreparePayDto.getCardSn());
        registrationRequest.setCertno(hsPreparePayDto.getCardNo());
        registrationRequest.setPsn_cert_type(hsPreparePayDto.getPsnCertType());
        registrationRequest.setMdtrt_cert_no(hsPreparePayDto.getMdtrtCertNo());
        registrationRequest.setMdtrt_cert_type(hsPreparePayDto.getMdtrtCertType());
        registrationRequest.setIpt_otp_no(hsPreparePayDto.getOutpatientNo());
        AdmissionEntity admission = admissionMapper.queryAdmissionByOutpatientNo(hsPreparePayDto.getOutpatientNo(), hsPreparePayDto.getTenantId());
        // The card number is compared ignoring case and the patient name exactly, against the
        // admission record. Either mismatch stops the pre-settlement with an error.
        if (!hsPreparePayDto.getCardNo().equalsIgnoreCase(admission.getPatientCardNo())
                || !hsPreparePayDto.getPatientName().equals(admission.getPatientName())) {
            //卡号或姓名与档案不符
            return ResponseData.error("预结算失败，参保人信息与订单信息不符合！");
        }
        //保存结算类型
        admission.setMedicalType(String.valueOf(feeBillCreationDto.getSettlementMethod()));
        admission.setMedicalOutpatientType(hsPreparePayDto.getMedType());
        admission.setInsuplcAdmdvs(hsPreparePayDto.getInsuplcAdmdvs());
        //保存门诊表中
        admissionMapper.updateById(admission);
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(admission.getDoctorId());
        //查询医生信息
        ResponseData<?> newSysDoctorIdVoResponseData = sysServiceFeign.newDoctorById(sysDoctorDto);
        if (Objects.isNull(newSysDoctorIdVoResponseData) || !newSysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败");
        }

        //查询医生贯标码
        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        if (Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败" + JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
        // A missing or empty hs code stops the request. The doctor fields of every detail line
        // depend on it.
        if (Objects.isNull(sysDoctorIdVo.getHsCode()) || "".equals(sysDoctorIdVo.getHsCode())) {
            return ResponseData.error("查询医生贯标码失败，请完善医生信息！");
        }

        registrationRequest.setDept_code(sysDoctorIdVo.getDepartmentId());
        registrationRequest.setDept_name(sysDoctorIdVo.getDepartmentName());
        registrationRequest.setAtddr_no(sysDoctorIdVo.getHsCode());
        registrationRequest.setDr_name(sysDoctorIdVo.getUserName());
        registrationRequest.setPsn_name(hsPreparePayDto.getPatientName());
        registrationRequest.setPsn_no(hsPreparePayDto.getPsnNo());
        registrationRequest.setPsn_type(hsPreparePayDto.getPsnType());
        registrationRequest.setInsutype(hsPreparePayDto.getInsutype());
        registrationRequest.setInsuplc_admdvs(hsPreparePayDto.getInsuplcAdmdvs());
        registrationRequest.setBegntime(DateUtils.dateToFullString(admission.getCreateTime()));
        MdtrtinfoRequest mdtrtinfo = new MdtrtinfoRequest();
        mdtrtinfo.setDise_codg(hsPreparePayDto.getDiseCodg());
        mdtrtinfo.setDise_name(hsPreparePayDto.getDiseName());
        mdtrtinfo.setPsn_no(hsPreparePayDto.getPsnNo());
        mdtrtinfo.setMed_type(hsPreparePayDto.getMedType());

        List<DiseinfoRequest> diseinfo = new ArrayList<>();
        List<UploadInfoDetailRequest> uploadInfoDetailRequestList = new ArrayList<>();
        List<String> orderNos = hsPreparePayDto.getOrderNoList();
        // Each requested order is read again by number with only a status filter. Registration,
        // drug and other types each produce detail lines in their own way.
        for (String orderNo : orderNos) {
            QueryWrapper<OutOrder> query = new QueryWrapper<>();
            query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
            query.eq("order_no", orderNo);
            OutOrder outOrder = outOrderMapper.selectOne(query);
            // 挂号费
            if (OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(outOrder.getOrderType())) {

                // Registration adds a fixed diagnosis with sort number 1. That is why the record
                // diagnoses added later start at 2.
                DiseinfoRequest diseinfoRequest = new DiseinfoRequest();
                diseinfoRequest.setDiag_srt_no("1");
                diseinfoRequest.setDiag_type("1");
                diseinfoRequest.setDiag_code("Z00.001");
                diseinfoRequest.setDiag_name("健康查体");
                diseinfoRequest.setDiag_dept(sysDoctorIdVo.getDepartmentName());
                diseinfoRequest.setDise_dor_name(sysDoctorIdVo.getUserName());
                diseinfoRequest.setDiag_time(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
                diseinfoRequest.setVali_flag("1");
                diseinfoRequest.setDise_dor_no(sysDoctorIdVo.getHsCode());
                diseinfo.add(diseinfoRequest);

                UploadInfoDetailRequest uploadInfoDetailRequest = new UploadInfoDetailRequest();
                uploadInfoDetailRequest.setChrg_bchno(hsPreparePayDto.getPayOrderNo());
                // The registration line's detail serial is the pay order number plus "_0". Drug
                // and treatment lines use a suffix from RandomCodeUtils.sixRandom() instead.
                uploadInfoDetailRequest.setFeedetl_sn(hsPreparePayDto.getPayOrderNo() + "_0");
                uploadInfoDetailRequest.setPsn_no(hsPreparePayDto.getPsnNo());
                uploadInfoDetailRequest.setRx_circ_flag("0");
                uploadInfoDetailRequest.setDise_codg("Z00.001");
                uploadInfoDetailRequest.setAcord_dept_codg(sysDoctorIdVo.getDepartmentId());
                uploadInfoDetailRequest.setFee_ocur_time(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                // The registration fee and its codes come from the outpatient type of the
                // admission, not from the order's amount.
                OutpatientTypeEntity outpatientTypeEntity = outpatientTypeMapper.queryOutpatientTypeByType(admission.getOutpatientType(), admission.getTenantId());
                uploadInfoDetailRequest.setDet_item_fee_sumamt(outpatientTypeEntity.getRegFee().toString());
                uploadInfoDetailRequest.setCnt("1");
                uploadInfoDetailRequest.setPric(outpatientTypeEntity.getRegFee().toString());
                uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                uploadInfoDetailRequest.setBilg_dr_codg(sysDoctorIdVo.getHsCode());
                uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getUserName());
                uploadInfoDetailRequest.setMed_list_codg(outpatientTypeEntity.getRegItemHsCode());
                uploadInfoDetailRequest.setMedins_list_codg(outpatientTypeEntity.getOutpatientType());
                uploadInfoDetailRequest.setHosp_appr_flag("0");
                uploadInfoDetailRequest.setPrd_days("1");
                uploadInfoDetailRequestList.add(uploadInfoDetailRequest);


            } else if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                    OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                    OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(outOrder.getOrderType())
            ) {
                QueryWrapper<OutPrescriptionDrug> queryDrugWrapper = new QueryWrapper<>();
                queryDrugWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                queryDrugWrapper.eq("prescription_no", outOrder.getPrescriptionNo());
                List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryDrugWrapper);
                for (int i = 0; i < outPrescriptionDrugs.size(); i++) {
                    OutPrescriptionDrug drug = outPrescriptionDrugs.get(i);
                    UploadInfoDetailRequest uploadInfoDetailRequest = new UploadInfoDetailRequest();
                    uploadInfoDetailRequest.setChrg_bchno(hsPreparePayDto.getPayOrderNo());
                    // Each drug line gets its own random-suffixed serial under the shared batch
                    // number.
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    uploadInfoDetailRequest.setFeedetl_sn(feedetl_sn);
                    uploadInfoDetailRequest.setPsn_no(hsPreparePayDto.getPsnNo());
                    uploadInfoDetailRequest.setDise_codg(hsPreparePayDto.getDiseCodg());
                    uploadInfoDetailRequest.setRxno(drug.getPrescriptionNo());
                    uploadInfoDetailRequest.setRx_circ_flag("0");
                    uploadInfoDetailRequest.setFee_ocur_time(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    uploadInfoDetailRequest.setMed_list_codg(drug.getMedicalInsuranceCode());
                    // The internal code falls back to the drug number when the drug row has no
                    // internal code.
                    uploadInfoDetailRequest.setMedins_list_codg(Objects.isNull(drug.getInternalCode()) ? drug.getDrugNo() : drug.getInternalCode());
                    uploadInfoDetailRequest.setDet_item_fee_sumamt(drug.getTotalDrugAmount().toString());
                    uploadInfoDetailRequest.setCnt(String.valueOf(drug.getQuantity()));
                    uploadInfoDetailRequest.setPric(String.valueOf(drug.getDrugPriceAmount()));

                    SysDrugEntity sysDrugEntity = new SysDrugEntity();
                    sysDrugEntity.setId(drug.getDrugNo());
                    // A null or error response from newDrugIdDetails stops the whole
                    // pre-settlement with a disabled-drug message naming that drug.
                    ResponseData<?> newSysDrugEntityResponseData = sysServiceFeign.newDrugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                    if (Objects.isNull(newSysDrugEntityResponseData) || newSysDrugEntityResponseData.isError()) {
                        return ResponseData.error("当前：" + drug.getDrugName() + " 药品未启用");
                    } else {
                        //调用服务查询具体商品编码
                        ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                        //如果能查到，数量用包装规格*数量，单价用单价/包装规格
                        if (!Objects.isNull(sysDrugEntityResponseData) && sysDrugEntityResponseData.isSuccess()) {
                            //获取具体商品信息
                            SysDrugEntity result = sysDrugEntityResponseData.getData();
                            BigDecimal packSpecification = new BigDecimal(result.getPackSpecification());
                            // When the drug details are found, the count becomes pack size times
                            // quantity and the price becomes unit price divided by pack size at 6
                            // decimals. For example, 2 packs of 10 at 25.00 give cnt 20 and pric
                            // 2.500000.
                            uploadInfoDetailRequest.setCnt(String.valueOf(packSpecification.multiply(drug.getQuantity())));
                            uploadInfoDetailRequest.setMed_list_codg(result.getMedicalInsuranceCode());
                            uploadInfoDetailRequest.setPric(String.valueOf(drug.getDrugPriceAmount().divide(packSpecification, 6, RoundingMode.HALF_UP)));
                        }
                    }

                    uploadInfoDetailRequest.setPrd_days(String.valueOf(drug.getMedicationDays()));
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getHsCode());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getUserName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dr_codg(sysDoctorIdVo.getHsCode());
                    // HS_SELF orders send approval flag "2". Other drug lines send the drug's own
                    // audit flag.
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : drug.getMedicalInsuranceAuditFlag();
                    uploadInfoDetailRequest.setHosp_appr_flag(insuranceAuditFlag);
                    uploadInfoDetailRequestList.add(uploadInfoDetailRequest);
                }

            } else {
                QueryWrapper<OutTreatmentDetails> queryWrapper = new QueryWrapper<>();
                // Non-drug, non-registration orders are read as treatment details by
                // out_treatment_id, with no status filter.
                queryWrapper.eq("out_treatment_id", outOrder.getPrescriptionNo());
                List<OutTreatmentDetails> outTreatmentDetailsList = outTreatmentDetailsMapper.selectList(queryWrapper);

                for (int i = 0; i < outTreatmentDetailsList.size(); i++) {
                    OutTreatmentDetails outTreatmentDetails = outTreatmentDetailsList.get(i);
                    UploadInfoDetailRequest uploadInfoDetailRequest = new UploadInfoDetailRequest();
                    uploadInfoDetailRequest.setChrg_bchno(hsPreparePayDto.getPayOrderNo());
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    uploadInfoDetailRequest.setFeedetl_sn(feedetl_sn);
                    uploadInfoDetailRequest.setPsn_no(hsPreparePayDto.getPsnNo());
                    uploadInfoDetailRequest.setDise_codg(hsPreparePayDto.getDiseCodg());
                    uploadInfoDetailRequest.setRxno(outTreatmentDetails.getOutTreatmentId().toString());
                    uploadInfoDetailRequest.setRx_circ_flag("0");
                    uploadInfoDetailRequest.setFee_ocur_time(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    uploadInfoDetailRequest.setMed_list_codg(outTreatmentDetails.getMedicalInsuranceCode());
                    // The internal code falls back to the treatment id when the row has no
                    // treatment code.
                    uploadInfoDetailRequest.setMedins_list_codg(Objects.isNull(outTreatmentDetails.getTreatmentCode()) ? String.valueOf(outTreatmentDetails.getOutTreatmentId()) : outTreatmentDetails.getTreatmentCode());
                    uploadInfoDetailRequest.setDet_item_fee_sumamt(outTreatmentDetails.getTotalAmount().toString());
                    uploadInfoDetailRequest.setCnt(outTreatmentDetails.getQuantity().toString());
                    uploadInfoDetailRequest.setPric(outTreatmentDetails.getUnitPriceAmount().toString());
                    uploadInfoDetailRequest.setPrd_days("1");
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getHsCode());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getUserName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dr_codg(sysDoctorIdVo.getHsCode());
                    // HS_SELF orders send approval flag "2", and every other treatment line sends
                    // "1".
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : "1";
                    uploadInfoDetailRequest.setHosp_appr_flag(insuranceAuditFlag);
                    uploadInfoDetailRequestList.add(uploadInfoDetailRequest);
                }
            }
        }

        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosisByOutpatientNo(hsPreparePayDto.getTenantId(), hsPreparePayDto.getOutpatientNo());
        for (int i = 0; i < outMedicalRecordDiagnoses.size(); i++) {
            OutMedicalRecordDiagnosis outMedicalRecordDiagnosis = outMedicalRecordDiagnoses.get(i);
            DiseinfoRequest diseinfoRequest = new DiseinfoRequest();
            // Record diagnoses are numbered from 2. For example, the first becomes "2" and the
            // second "3", following the fixed registration diagnosis numbered "1".
            diseinfoRequest.setDiag_srt_no(i + 2 + "");
            // diagnosticType 2 sends diag_type "3". Every other value, including null, sends "1".
            diseinfoRequest.setDiag_type(Objects.equals(2, outMedicalRecordDiagnosis.getDiagnosticType()) ? "3" : "1");
            // A diagnosis with no hs ICD code is mapped through OutIcdItem, using its local ICD
            // code, to the medical code and name.
            if (Objects.isNull(outMedicalRecordDiagnosis.getHsIcdCode())) {
                QueryWrapper<OutIcdItem> query = new QueryWrapper<>();
                query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                query.eq("icd_code", outMedicalRecordDiagnosis.getIcdCode());
                OutIcdItem outIcdItem = outIcdItemMapper.selectOne(query);
                diseinfoRequest.setDiag_code(outIcdItem.getMedicalCode());
                diseinfoRequest.setDiag_name(outIcdItem.getMedicalName());
            } else {
                diseinfoRequest.setDiag_code(outMedicalRecordDiagnosis.getHsIcdCode());
                diseinfoRequest.setDiag_name(outMedicalRecordDiagnosis.getHsDiagnosis());
            }
            diseinfoRequest.setDiag_dept(sysDoctorIdVo.getDepartmentName());
            diseinfoRequest.setDise_dor_name(sysDoctorIdVo.getUserName());
            diseinfoRequest.setDiag_time(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
            diseinfoRequest.setVali_flag("1");
            diseinfoRequest.setDise_dor_no(sysDoctorIdVo.getHsCode());
            diseinfo.add(diseinfoRequest);


        }
        regPayInfoRequest.setInsutype(hsPreparePayDto.getInsutype());
        regPayInfoRequest.setCard_sn(hsPreparePayDto.getCardSn());
        // The person settle way defaults to "01" and the account-use flag defaults to "1" when the
        // request omits them.
        regPayInfoRequest.setPsn_setlway(Objects.isNull(hsPreparePayDto.getPsnSetlway()) ? "01" : hsPreparePayDto.getPsnSetlway());
        regPayInfoRequest.setAcct_used_flag(Objects.isNull(hsPreparePayDto.getAcctUsedFlag()) ? "1" : hsPreparePayDto.getAcctUsedFlag());
        regPayInfoRequest.setInsuplc_admdvs(hsPreparePayDto.getInsuplcAdmdvs());
        //患者信息
        regPayInfoRequest.setRegistrationRequest(registrationRequest);
        //入院信息
        regPayInfoRequest.setMdtrtinfo(mdtrtinfo);
        //明细
        regPayInfoRequest.setUploadInfoDetailRequest(uploadInfoDetailRequestList);
        //诊断信息
        regPayInfoRequest.setDiseinfo(diseinfo);
        log.info("医保预结算入参{}", JSONObject.toJSONString(regPayInfoRequest));
        // A null or error response is returned to the caller as is, and then nothing is cached.
        ResponseData<PaymentResponse> responseData = hsServiceFeign.preparePayment(regPayInfoRequest);
        if (Objects.isNull(responseData) || responseData.isError()) {
            return responseData;
        }
        log.info("医保预结算出参{}", JSONObject.toJSONString(responseData));

        PaymentResponse paymentResponse = responseData.getData();
        // The response is enriched with the local context hsPayment needs later: pay order number,
        // certificate number, region, the two flags, disease, operator source and patient id.
        paymentResponse.setPayOrderNo(hsPreparePayDto.getPayOrderNo());
        paymentResponse.setMdtrtCertNo(hsPreparePayDto.getMdtrtCertNo());
        paymentResponse.setInsuplcAdmdvs(hsPreparePayDto.getInsuplcAdmdvs());
        paymentResponse.setAcct_used_flag(regPayInfoRequest.getAcct_used_flag());
        paymentResponse.setPsn_setlway(regPayInfoRequest.getPsn_setlway());
        paymentResponse.setDiseCodg(hsPreparePayDto.getDiseCodg());
        paymentResponse.setDiseName(hsPreparePayDto.getDiseName());
        paymentResponse.setOperatorSource(hsPreparePayDto.getOperatorSource());
        paymentResponse.setPatientId(admission.getPatientId());
        //把医保预结算的返回结果存入redis中，保存一天
        redisUtil.set(hsPreparePayDto.getPayOrderNo(), JSONObject.toJSONString(paymentResponse), 86400L);
        return responseData;

    }


    /**
     * 撤销医保预结算
     *
     * @param outOrderPayment 支付单
     */
    private void cancelHsPrePay(OutOrderPayment outOrderPayment) {
        // Builds the cancellation from the identifiers stored on the payment row. The region is
        // sent empty, the sign number is fixed, and the operator type comes from NodeConfig.
        RefundRequest refundRequest = new RefundRequest();
        refundRequest.setChrg_bchno(outOrderPayment.getPayOrderNo());
        refundRequest.setIpt_otp_no(outOrderPayment.getOutpatientNo());
        refundRequest.setPsn_no(outOrderPayment.getPsnNo());
        refundRequest.setMdtrt_id(outOrderPayment.getMdtrtId());
        refundRequest.setSetl_id(outOrderPayment.getSetlId());
        refundRequest.setOpter(String.valueOf(outOrderPayment.getCheckerId()));
        refundRequest.setOpter_name(outOrderPayment.getCheckerName());
        refundRequest.setOpter_type(nodeConfig.getOpterType());
        refundRequest.setSign_no("99999");
        refundRequest.setTenantId(outOrderPayment.getTenantId());
        refundRequest.setInsuplc_admdvs("");
        log.info("医保预结算撤销入参+++{}", JSONObject.toJSONString(refundRequest));
        // The response is only logged, and this method never reports a failure to its caller.
        ResponseData<PaymentResponse> responseData = hsServiceFeign.cancelPreparePayment(refundRequest);
        log.info("医保预结算撤销出参---{}", JSONObject.toJSONString(responseData));
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<String> hsPayment(HsPayDto hsPayDto) {
        //获取预结算结果
        Object o = redisUtil.get(hsPayDto.getPayOrderNo());
        // A missing entry means no pre-settlement was made for this pay order number, or that it
        // has expired.
        if (Objects.isNull(o)){
            return ResponseData.error("未查到预结算信息！");
        }
        PaymentResponse paymentResponse = JSONObject.parseObject(o.toString(), PaymentResponse.class);
        // A pre-settlement made online can only be settled by an online caller. Offline
        // pre-settlements accept callers from any source.
        if(SourceEnum.ONLINE.getValue().equals(paymentResponse.getOperatorSource())&&!SourceEnum.ONLINE.getValue().equals(hsPayDto.getOperatorSource())){
            return ResponseData.error("抱歉，线上订单暂时无法在线下操作！");
        }
        OutpatientsettlementRequest outpatientsettlementRequest=this.generateOutpatientSettlement(paymentResponse,hsPayDto);
        // generateOutpatientSettlement set these two flags from the request. The values cached at
        // pre-settlement replace them here, with the same defaults.
        outpatientsettlementRequest.setAcct_used_flag(Objects.isNull(paymentResponse.getAcct_used_flag())?"1":paymentResponse.getAcct_used_flag());
        outpatientsettlementRequest.setPsn_setlway(Objects.isNull(paymentResponse.getPsn_setlway())?"01":paymentResponse.getPsn_setlway());
        //前置机结算
        ResponseData<?> outpatientsettlement = hsServiceFeign.outpatientsettlement(outpatientsettlementRequest);
        log.info("结算出参：{}", JSONObject.toJSONString(outpatientsettlement));
        // Only a non-null, non-error settlement reaches the local updates. Otherwise the error at
        // the end returns the remote message.
        if (!Objects.isNull(outpatientsettlement)&&!outpatientsettlement.isError()){

            PaymentResponse paymentSettlement  = JSONObject.parseObject(JSONObject.toJSONString(outpatientsettlement.getData()), PaymentResponse.class);
            // Any exception in the local part is logged and rethrown as RunDisplayException, which
            // rolls back the local writes. The remote settlement has already been made by then.
            try {
                Setlinfo setlinfo = paymentSettlement.getSetlinfo();
                QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
                queryWrapper
                        .eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                        .eq("pay_order_no",outpatientsettlementRequest.getChrg_bchno());
                OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
                // The actual payment is the total medical fee from the settlement, not the orders'
                // sum.
                outOrderPayment.setActualPayment(setlinfo.getMedfee_sumamt());
                // The caller's method is kept only when the person's cash part is above zero.
                // Otherwise the row is marked PAY_MEDICAL_INSURANCE; for example, a cash part of 0
                // records the insurance method even if another was chosen.
                if (!Objects.isNull(outpatientsettlementRequest.getPaymentMethod())&&BigDecimal.ZERO.compareTo(outpatientsettlementRequest.getPsn_cash_pay())<0){
                    outOrderPayment.setPaymentMethod(outpatientsettlementRequest.getPaymentMethod());
                    outOrderPayment.setPayChannel(PaymentMethodEnum.getEnum(outpatientsettlementRequest.getPaymentMethod()).getPayChannel());
                }else{
                    outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getValue());
                    outOrderPayment.setPayChannel(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getPayChannel());
                }

                outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
                outOrderPayment.setPaymentType(PaymentTypeEnum.OFFLINE_PAYMENT.getValue());
                outOrderPayment.setHsPayInfo(JSONObject.toJSONString(outpatientsettlement));
                outOrderPayment.setPsnNo(setlinfo.getPsn_no());
                outOrderPayment.setMdtrtId(setlinfo.getMdtrt_id());
                outOrderPayment.setSetlId(setlinfo.getSetl_id());
                outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));
                outOrderPayment.setPayCost(setlinfo.getAcct_pay());
                outOrderPayment.setPubCost(setlinfo.getFund_pay_sumamt());
                outOrderPayment.setOwnCost(setlinfo.getPsn_cash_pay());
                // The caller's transaction number is used when present, and the settlement id
                // otherwise.
                outOrderPayment.setPaymentTransactionNo(StrUtil.isBlank(hsPayDto.getPaymentTransactionNo())?setlinfo.getSetl_id():hsPayDto.getPaymentTransactionNo());
                outOrderPayment.setCheckerId(new Integer(hsPayDto.getOpter()));
                outOrderPayment.setCheckerName(hsPayDto.getOpter_name());
                outOrderPayment.setInsuplcAdmdvs(paymentResponse.getInsuplcAdmdvs());
                outOrderPayment.setInsutype(paymentResponse.getSetlinfo().getInsutype());
                outOrderPaymentMapper.updateById(outOrderPayment);
                pushEtube(outOrderPayment);
                QueryWrapper<OutOrder> queryOrderWrapper=new QueryWrapper<>();
                queryOrderWrapper
                        .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                        .eq("pay_order_no",outpatientsettlementRequest.getChrg_bchno());
                List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
                List<OutOrderPaymentRecord> outOrderPaymentRecords=new ArrayList<>();
                for (OutOrder order:outOrderList) {
                    order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
                    order.setActualPayment(order.getTotalAmount());
                    // Each order gets its own transaction number here, unlike the ByICBC flows,
                    // which share one number across all records.
                    String transactionNo = UUIDUtils.getTransactionNo();
                    int num = outOrderMapper.updateById(order);

                    if(num ==0){
                        throw new RunDisplayException("变更订单信息失败");
                    }
                    OutOrderPaymentRecord outOrderPaymentRecord=new OutOrderPaymentRecord();
                    BeanUtils.copyProperties(outOrderPayment,outOrderPaymentRecord);
                    // The copied id is cleared so that insert creates a new record instead of
                    // reusing the payment row's id.
                    outOrderPaymentRecord.setId(null);
                    outOrderPaymentRecord.setOrderNo(order.getOrderNo());
                    outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
                    outOrderPaymentRecord.setAmount(order.getAmount());
                    outOrderPaymentRecord.setTotalAmount(order.getAmount());
                    outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount());
                    outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
                    outOrderPaymentRecord.setQuantity(1);
                    outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT.getValue());
                    outOrderPaymentRecord.setTransactionNumber(transactionNo);
                    outOrderPaymentRecord.setCheckerName(hsPayDto.getOpter_name());
                    outOrderPaymentRecord.setCheckerId(new Integer(hsPayDto.getOpter()));
                    outOrderPaymentRecord.setCreateTime(null);

                    outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
                    // When insert returned no id, the record is looked up by transaction number,
                    // status, order number, amount and PAYMENT type, so the RocketMQ snapshot
                    // carries its id.
                    if(outOrderPaymentRecord.getId()==null){
                        //再次尝试获取一次id
                        List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery().eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo).eq(OutOrderPaymentRecord::getPaymentStatus, PaymentStatusEnum.PAYMENT_COMPLETED.getValue()).eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo()).eq(OutOrderPaymentRecord::getAmount,order.getAmount()).eq(OutOrderPaymentRecord::getOperationType,OperationTypeEnum.PAYMENT.getValue()));
                        if(list.size() >0){
                            Integer id = list.get(0).getId();
                            outOrderPaymentRecord.setId(id);
                        }

                    }
                    outOrderPaymentRecords.add(outOrderPaymentRecord);

                }

                // The settlement row copies the settlement info, stores setldetail as JSON text,
                // and takes status "1" with the region and disease from the cached pre-settlement.
                HsSettlementInfoEntity hsSettlementInfoEntity =new HsSettlementInfoEntity();
                BeanUtils.copyProperties(paymentSettlement.getSetlinfo(),hsSettlementInfoEntity);
                hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(paymentSettlement.getSetldetail()));
                hsSettlementInfoEntity.setTenantId(hsPayDto.getTenantId());
                hsSettlementInfoEntity.setSettlmentStatus("1");
                hsSettlementInfoEntity.setInsuplc_admdvs(paymentResponse.getInsuplcAdmdvs());
                hsSettlementInfoEntity.setDise_codg(paymentResponse.getDiseCodg());
                hsSettlementInfoEntity.setDise_name(paymentResponse.getDiseName());
                log.info("插入医保结算信息，{}", JSONObject.toJSONString(hsSettlementInfoEntity));
                outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
                // setldetail is parsed back into JSON. Each element becomes one detail row with
                // fund type, amount, in-scope amount and processing info.
                JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());
                if (jsonArray!=null&&!jsonArray.isEmpty()){
                    List<OutHsSettlementInfoDetaiEntity> hsSettlementInfoDetaiEntities = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        OutHsSettlementInfoDetaiEntity detaiEntity = new OutHsSettlementInfoDetaiEntity();
                        detaiEntity.setTenantId(hsSettlementInfoEntity.getTenantId());
                        detaiEntity.setSetlId(hsSettlementInfoEntity.getSetl_id());
                        detaiEntity.setFundPayType(jsonObject.getString("fund_pay_type"));
                        if (StrUtil.isBlank(detaiEntity.getFundPayType())){

                        }else {
                            SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                            sysDictValueDTO.setType("fund_pay_type");
                            sysDictValueDTO.setValue(detaiEntity.getFundPayType());
                            // Each fund pay type is labelled from the fund_pay_type dictionary for
                            // the tenant. An empty page leaves the label empty, and a blank type
                            // never gets a label.
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, hsSettlementInfoEntity.getTenantId() + "");
                            List<SysDictValueVo> data =pageResponseData.getData().getRecords();
                            detaiEntity.setFundPayTypeName(data != null && !data.isEmpty()?data.get(0).getLabel():"");
                        }
                        detaiEntity.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                        detaiEntity.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                        detaiEntity.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                        hsSettlementInfoDetaiEntities.add(detaiEntity);
                    }
                    outHsSettlementInfoDetailMapper.insertList(hsSettlementInfoDetaiEntities);
                }

                // dispenseMedicineByOrder returns the prescription numbers to dispense for these
                // orders. Each one is dispensed with the login context, or with the DTO operator
                // when that is missing.
                List<String> strings = outOrderMapper.dispenseMedicineByOrder(outOrderList);

                for (String string:strings) {
                    OutPrescriptionDto outPrescriptionDto = new OutPrescriptionDto();
                    outPrescriptionDto.setPrescriptionNo(string);
                    Integer tenant = commonRequest.getTenant();
                    Integer userId = commonRequest.getUserId();
                    String userName = commonRequest.getUserName();
                    if (tenant==null){
                        tenant=hsPayDto.getTenantId();
                    }
                    if (userId==null){
                        userId=Integer.valueOf(hsPayDto.getOpter());
                    }
                    if (StringUtils.isBlank(userName)){
                        userName=hsPayDto.getOpter_name();
                    }
                    outPrescriptionDto.setTenantId(tenant);
                    outPrescriptionDto.setOperatorId(userId);
                    outPrescriptionDto.setOperatorName(userName);
                    outPrescriptionService.dispenseMedicine(outPrescriptionDto);
                }
                // Label conversion and the RocketMQ push sit in their own try. A failure here is
                // printed and swallowed, so the settlement stays recorded without a message.
                try {
                    outOrderPayment.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrderPayment.getPaymentStatus()).getDesc());
                    outOrderPayment.setPaymentMethodName(PaymentMethodEnum.getValueEnum(outOrderPayment.getPaymentMethod()).getDesc());
                    outOrderPayment.setSettlementMethodName(SettlementMethodEnum.getValueEnum(outOrderPayment.getSettlementMethod()).getDesc());
                    String source = outOrderPayment.getSource() != null ? outOrderPayment.getSource() : "";
                    // Source "1" is shown as online and "2" as offline. Any other value is left as
                    // it is.
                    switch (source) {
                        case "1":
                            outOrderPayment.setSource("线上");
                            break;
                        case "2":
                            outOrderPayment.setSource("线下");
                            break;
                        default:
                            break;
                    }
                    Integer status = outOrderPayment.getStatus();
                    // The switch unboxes the Integer status, so a null status throws here and ends
                    // up in the catch, which skips the message.
                    switch (status) {
                        case 0:
                            outOrderPayment.setStatusName("删除");
                            break;
                        case 1:
                            outOrderPayment.setStatusName("正常");
                            break;
                        case 2:
                            outOrderPayment.setStatusName("已过期");
                            break;
                        case 3:
                            outOrderPayment.setStatusName("已作废");
                            break;
                        default:
                            break;
                    }
                    for (OutOrder entity : outOrderList) {
                        String source1 = entity.getSource() != null ? entity.getSource() : "";
                        switch (source1) {
                            case "1":
                                entity.setSource("线上");
                                break;
                            case "2":
                                entity.setSource("线下");
                                break;
                            default:
                                break;
                        }
                        Integer status1 = entity.getStatus();
                        switch (status1) {
                            case 0:
                                entity.setStatusName("删除");
                                break;
                            case 1:
                                entity.setStatusName("正常");
                                break;
                            case 2:
                                entity.setStatusName("已过期");
                                break;
                            case 3:
                                entity.setStatusName("已作废");
                                break;
                            default:
                                break;
                        }
                        entity.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(entity.getPaymentStatus()).getDesc());
                        entity.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(entity.getDeliveryStatus() != null ? entity.getDeliveryStatus() : 0).getDesc());
                    }
                    for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                        Integer status1 = record.getStatus();
                        switch (status1) {
                            case 0:
                                record.setStatusName("删除");
                                break;
                            case 1:
                                record.setStatusName("正常");
                                break;
                            case 2:
                                record.setStatusName("已过期");
                                break;
                            case 3:
                                record.setStatusName("已作废");
                                break;
                            default:
                                break;
                        }
                        record.setPaymentMethodName(PaymentMethodEnum.getValueEnum(record.getPaymentMethod()).getDesc());
                        record.setPaymentStatusName(PaymentStatusEnum.getValueEnum(record.getPaymentStatus()).getDesc());
                        if (record.getDeliveryStatus() != null) {
                            record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                        }
                        if (record.getMedicalInsuranceType() != null) {
                            record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                        }
                        record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                        Integer paymentType = record.getPaymentType();
                        switch (paymentType) {
                            case 1:
                                record.setPaymentTypeName("在线支付");
                                break;
                            case 2:
                                record.setPaymentTypeName("线下支付");
                                break;
                            default:
                                break;
                        }
                        Integer operationType = record.getOperationType();
                        switch (operationType) {
                            case 1:
                                record.setOperationTypeName("支付");
                                break;
                            case 2:
                                record.setOperationTypeName("退款");
                                break;
                            default:
                                break;
                        }
                    }

                    //发送支付信息
                    List<PatientEntity> patientList = new ArrayList<>();
                    List<OutOrderPayment> orderPaymentList = new ArrayList<>();
                    PatientEntity entity = new PatientEntity();
                    //支付表是否存在对应的数据
                    if(outOrderPayment.getId() == null){
                        String payOrderNo = outOrderPayment.getPayOrderNo();
                        if(StringUtils.isNotBlank(payOrderNo)){
                            List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                            if(outOrderPayments.size()>0){
                                outOrderPayment.setId(outOrderPayments.get(0).getId());
                            }
                        }
                    }
                    // msg carries the method name and payment id, so the consumer's logs can trace
                    // where the message came from.
                    entity.setMsg("OutPayServiceImpl.hsPayment-"+outOrderPayment.getId());
                    entity.setId(outOrderPayment.getPatientId());
                    outOrderPayment.setOrderList(outOrderList);
                    outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
                    orderPaymentList.add(outOrderPayment);
                    entity.setPaymentList(orderPaymentList);
                    patientList.add(entity);
                    // A fresh random string is passed with each send as its key.
                    String uuid = UUIDUtils.getRandom(15, true);
                    String msg = JSONObject.toJSONString(patientList);

                    // The message is a list with one PatientEntity whose payment list holds this
                    // row with its orders and records attached. It is sent with tag TAG4, and the
                    // callbacks only log.
                    rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic",
                            "TAG4",
                            msg,
                            new SendCallback() {
                                @Override
                                public void onSuccess(SendResult sendResult) {
                                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]成功 \n" + sendResult);
                                }

                                @Override
                                public void onException(Throwable throwable) {
                                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]失败 \n" + throwable);
                                }
                            }, 5000, 1, uuid);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            // The fee upload runs on another thread, outside this transaction, using the settled
            // row and orders.
            CompletableFuture.runAsync(() -> {
                uploadHsFee(outOrderPayment, outOrderList);
            });

        } catch (Exception e) {
                e.printStackTrace();
                StringWriter stack = new StringWriter();
                e.printStackTrace(new PrintWriter(stack));
                log.info("结算失败支付单号为{}，错误信息：{}", hsPayDto.getPayOrderNo(),StrUtil.isBlank(e.getMessage())?stack:e.getMessage());
                throw new RunDisplayException("本地结算处理失败！");
            }
            // On success the caller gets the pay order number back as the result data.
            return ResponseData.success(hsPayDto.getPayOrderNo());
        }
        return ResponseData.error("结算失败{}", Objects.isNull(outpatientsettlement) ? "" : outpatientsettlement.getMsg());
    }


    /** Print the receipt. */
    private void FPrint(List<OutOrder> outOrderList) {
        SysEasyEntity sysEasyEntity = new SysEasyEntity();
        for (OutOrder outOrder : outOrderList) {
            if (outOrder != null) {
                //根据处方号，打印电子小票
                String prescriptionNo = outOrder.getPrescriptionNo();
                if (StringUtils.isNotBlank(prescriptionNo)) {
                    sysEasyEntity.setId(prescriptionNo);
                    sdkServiceFeign.printerReceipt(sysEasyEntity);
                }
            }
        }

    }


    /**
     * Builds the outpatient settlement feign request.
     *
     * @param paymentResponse response from the pre-settlement
     * @param hsPayDto        payment request DTO
     * @return the settlement feign request
     */
    private OutpatientsettlementRequest generateOutpatientSettlement(PaymentResponse paymentResponse, HsPayDto hsPayDto) {
        // Copies the cached pre-settlement info into a settlement request. The batch number,
        // operator, sign number, payment method and the two flags come from the DTO, with defaults
        // "01" and "1". The amount fields use toString, so the pre-settlement must carry all of
        // them.
        Setlinfo preSetlinfo = paymentResponse.getSetlinfo();
        OutpatientsettlementRequest outpatientsettlementRequest = new OutpatientsettlementRequest();
        //个人编号
        outpatientsettlementRequest.setPsn_no(preSetlinfo.getPsn_no());
        //医疗类别
        outpatientsettlementRequest.setMed_type(preSetlinfo.getMed_type());
        //就诊凭证编号
        outpatientsettlementRequest.setMdtrt_cert_no(paymentResponse.getMdtrtCertNo());
        //就诊凭证类型
        outpatientsettlementRequest.setMdtrt_cert_type(preSetlinfo.getMdtrt_cert_type());
        //医疗总费用
        outpatientsettlementRequest.setMedfee_sumamt(preSetlinfo.getMedfee_sumamt().toString());
        //个人结算方式
        outpatientsettlementRequest.setPsn_setlway(Objects.isNull(hsPayDto.getPsnSetlway()) ? "01" : hsPayDto.getPsnSetlway());
        //就诊ID
        outpatientsettlementRequest.setMdtrt_id(preSetlinfo.getMdtrt_id());
        //交易流水号
        outpatientsettlementRequest.setChrg_bchno(hsPayDto.getPayOrderNo());
        //险种类型
        outpatientsettlementRequest.setInsutype(preSetlinfo.getInsutype());
        //账户使用标志
        outpatientsettlementRequest.setAcct_used_flag(Objects.isNull(hsPayDto.getAcctUsedFlag()) ? "1" : hsPayDto.getAcctUsedFlag());
        //电子发票号
        outpatientsettlementRequest.setInvono("");
        //全自费金额
        outpatientsettlementRequest.setFulamt_ownpay_amt(preSetlinfo.getFulamt_ownpay_amt().toString());
        //超限价自费费用
        outpatientsettlementRequest.setOverlmt_selfpay(preSetlinfo.getOverlmt_selfpay().toString());
        //先行自付金额
        outpatientsettlementRequest.setPreselfpay_amt(preSetlinfo.getPreselfpay_amt().toString());
        //符合政策范围金额
        outpatientsettlementRequest.setInscp_scp_amt(preSetlinfo.getInscp_scp_amt().toString());
        //证件类型
        outpatientsettlementRequest.setPsn_cert_type(preSetlinfo.getPsn_cert_type());
        //证件号码
        outpatientsettlementRequest.setCertno(preSetlinfo.getCertno());
        //人员类别
        outpatientsettlementRequest.setPsn_type(preSetlinfo.getPsn_type());
        //姓名
        outpatientsettlementRequest.setPsn_name(preSetlinfo.getPsn_name());
        //参保地医保区划
        outpatientsettlementRequest.setInsuplc_admdvs(paymentResponse.getInsuplcAdmdvs());
        //病人机构号
        outpatientsettlementRequest.setTenantId(hsPayDto.getTenantId());
        //经办人类型
        outpatientsettlementRequest.setOpter_type(hsPayDto.getOpter_type());
        //经办人
        outpatientsettlementRequest.setOpter(hsPayDto.getOpter());
        //经办人姓名
        outpatientsettlementRequest.setOpter_name(hsPayDto.getOpter_name());
        //识别号
        outpatientsettlementRequest.setSign_no(hsPayDto.getSign_no());
        //患者支付方式
        outpatientsettlementRequest.setPaymentMethod(hsPayDto.getPaymentMethod());
        //个人现金支出
        outpatientsettlementRequest.setPsn_cash_pay(paymentResponse.getSetlinfo().getPsn_cash_pay());

        //补充患者的卡号
        PatientEntity patientEntity = patientMapper.selectById(paymentResponse.getPatientId());
        // The card serial is added only when the patient id saved at pre-settlement resolves to a
        // patient row.
        if (!Objects.isNull(patientEntity)) {
            outpatientsettlementRequest.setCard_sn(patientEntity.getCardSn());
        }
        return outpatientsettlementRequest;
    }


    @Override
    @Transactional
    public ResponseData<?> hsRefund(HsRefundDto hsRefundDto) {
        PatientEntity entity = new PatientEntity();
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no", hsRefundDto.getPayOrderNo())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        // Only a normal, completed row is accepted, so a second refund of the same payment finds
        // nothing and returns the not-found error.
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (Objects.isNull(outOrderPayment)) {
            return ResponseData.error("未查询到有效订单！");
        }

        Boolean isDrug = false;
        List<OutOrder> presOrderList = new ArrayList<>();

        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no", hsRefundDto.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);

        // The orders must pass the online and offline rule for the operator's source before any
        // stock or remote change.
        ResponseData responseData1 = checkOnLineOFFLineList(outOrderList, hsRefundDto.getOperatorSource());
        if (!responseData1.isSuccess()) {
            return responseData1;
        }
        for (OutOrder order : outOrderList) {
            if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(order.getOrderType())) {
                isDrug = true;
                presOrderList.add(order);
            }
        }
        if (isDrug) {
            // Stock for drug orders is returned before the remote refund call. new Integer parses
            // the operator id string.
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(hsRefundDto.getTenantId(), presOrderList, hsRefundDto.getOpterName(), new Integer(hsRefundDto.getOpter()));
            if (!drugResponseData.isSuccess()) {
                return drugResponseData;
            }
        }
        RefundRequest refundRequest = new RefundRequest();
        // The refund request reuses the visit, person, visit-id and settlement ids stored on the
        // payment row at settlement time.
        refundRequest.setChrg_bchno(hsRefundDto.getPayOrderNo());
        refundRequest.setIpt_otp_no(outOrderPayment.getOutpatientNo());
        refundRequest.setPsn_no(outOrderPayment.getPsnNo());
        refundRequest.setMdtrt_id(outOrderPayment.getMdtrtId());
        refundRequest.setSetl_id(outOrderPayment.getSetlId());
        refundRequest.setOpter(hsRefundDto.getOpter());
        refundRequest.setOpter_name(hsRefundDto.getOpterName());
        refundRequest.setOpter_type(hsRefundDto.getOpterType());
        refundRequest.setSign_no(hsRefundDto.getSign_no());
        refundRequest.setTenantId(hsRefundDto.getTenantId());
        refundRequest.setInsuplc_admdvs(outOrderPayment.getInsuplcAdmdvs());
        log.info("医保退费入参+++{}", JSONObject.toJSONString(refundRequest));
        ResponseData<?> responseData = hsServiceFeign.hsRefund(refundRequest);
        log.info("医保退费返回==={}", JSONObject.toJSONString(responseData));
        if (Objects.isNull(responseData) || responseData.isError()) {
            return responseData;
        }
        PaymentResponse paymentResponse = JSONObject.parseObject(JSONObject.toJSONString(responseData.getData()), PaymentResponse.class);
        Setlinfo setlinfo = paymentResponse.getSetlinfo();
        // The refund details come from the settlement info in the remote response: total fee,
        // settlement time, and the refund settlement id, which also becomes the refund transaction
        // number.
        outOrderPayment.setRefundAmount(setlinfo.getMedfee_sumamt().negate());
        outOrderPayment.setRefundTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));
        outOrderPayment.setRefundTransactionNo(setlinfo.getSetl_id());
        outOrderPayment.setRefundCheckerId(new Integer(hsRefundDto.getOpter()));
        outOrderPayment.setRefundCheckerName(hsRefundDto.getOpterName());
        outOrderPayment.setRefundSetlId(setlinfo.getSetl_id());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        //退款后实退
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment().subtract(outOrderPayment.getRefundAmount()));
        outOrderPaymentMapper.updateById(outOrderPayment);
        //生成唯一交易编号
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();

        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            // Each order's actual payment and refund amount are both set to its total.
            order.setActualPayment(order.getTotalAmount());
            order.setRefundAmount(order.getTotalAmount());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setPaymentTime(new Date());
            outOrderPaymentRecord.setId(null);
            //原订单编号
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            //退款
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            //退款后实退
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount().negate());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            outOrderPaymentRecord.setQuantity(-1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            //订单支付记录
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecord.setCheckerName(hsRefundDto.getOpterName());
            outOrderPaymentRecord.setCheckerId(new Integer(hsRefundDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);
            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
            log.info("1医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            // These trace notes build up in entity.msg but are replaced by the method-and-id text
            // before the message is built.
            entity.setMsg("1医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            // When insert returned no id, a matching record is looked up by transaction number,
            // the row's payment status, order number and PAYMENT type.
            if(outOrderPaymentRecord.getId()==null){
                List<OutOrderPaymentRecord> list  = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery().eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                        .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus()).eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo()).eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue()));
                if(list.size()>0){
                    Integer id = list.get(0).getId();
                    if(id!=null){
                        outOrderPaymentRecord.setId(id);
                    }
                }
            }
            log.info("2医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            entity.setMsg(entity.getMsg()+"--->2医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            //存下退款记录
            outOrderPaymentRecords.add(outOrderPaymentRecord);
            //判断是否需要退药
            if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(order.getOrderType())) {

                presOrderList.add(order);
            }
        }

        //处理结算信息
        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        BeanUtils.copyProperties(paymentResponse.getSetlinfo(), hsSettlementInfoEntity);
        hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(paymentResponse.getSetldetail()));
        hsSettlementInfoEntity.setTenantId(hsRefundDto.getTenantId());
        // The refund settlement row has status "2" and refdSetlFlag 1, with the region taken from
        // the payment row.
        hsSettlementInfoEntity.setSettlmentStatus("2");
        hsSettlementInfoEntity.setInsuplc_admdvs(outOrderPayment.getInsuplcAdmdvs());
        hsSettlementInfoEntity.setRefdSetlFlag(1);
        //添加退款结算信息
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        //修改支付结算信息
        HsSettlementInfoEntity originalChargeHsSettlement = new HsSettlementInfoEntity();
        originalChargeHsSettlement.setRefdSetlFlag(1);
        // The original charge's settlement row, found by the row's setl_id, has only refdSetlFlag
        // changed, because MyBatis-Plus update writes only non-null entity fields by default.
        outHsSettlementInfoMapper.update(originalChargeHsSettlement, Wrappers.<HsSettlementInfoEntity>lambdaQuery().eq(HsSettlementInfoEntity::getSetl_id, outOrderPayment.getSetlId()));

        //结算费用
        JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());
        if (jsonArray != null && !jsonArray.isEmpty()) {
            List<OutHsSettlementInfoDetaiEntity> detailList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OutHsSettlementInfoDetaiEntity detail = new OutHsSettlementInfoDetaiEntity();
                detail.setTenantId(hsSettlementInfoEntity.getTenantId());
                detail.setSetlId(hsSettlementInfoEntity.getSetl_id());
                detail.setFundPayType(jsonObject.getString("fund_pay_type"));
                if (!StrUtil.isBlank(detail.getFundPayType())) {
                    SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                    sysDictValueDTO.setType("fund_pay_type");
                    sysDictValueDTO.setValue(detail.getFundPayType());
                    //查询基金支付类型
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, hsSettlementInfoEntity.getTenantId() + "");
                    List<SysDictValueVo> data = pageResponseData.getData().getRecords();
                    detail.setFundPayTypeName(data != null && !data.isEmpty() ? data.get(0).getLabel() : "");
                }
                detail.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                detail.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                detail.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                detailList.add(detail);
            }
            outHsSettlementInfoDetailMapper.insertList(detailList);
        }

        /**MQ*/
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment, payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
        // Label conversion and the send are wrapped so that any failure, such as a null status in
        // a switch, is printed and swallowed. The refund stays recorded.
        try {
            outOrderPayment.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrderPayment.getPaymentStatus()).getDesc());
            outOrderPayment.setPaymentMethodName(PaymentMethodEnum.getValueEnum(outOrderPayment.getPaymentMethod()).getDesc());
            outOrderPayment.setSettlementMethodName(SettlementMethodEnum.getValueEnum(outOrderPayment.getSettlementMethod()).getDesc());
            String source = outOrderPayment.getSource() != null ? outOrderPayment.getSource() : "";
            switch (source) {
                case "1":
                    outOrderPayment.setSource("线上");
                    break;
                case "2":
                    outOrderPayment.setSource("线下");
                    break;
            }
            Integer status = outOrderPayment.getStatus();
            switch (status) {
                //0删除、1正常、2已过期、3已作废
                case 0:
                    outOrderPayment.setStatusName("删除");
                    break;
                case 1:
                    outOrderPayment.setStatusName("正常");
                    break;
                case 2:
                    outOrderPayment.setStatusName("已过期");
                    break;
                case 3:
                    outOrderPayment.setStatusName("已作废");
                    break;
            }
            for (OutOrder outOrder : outOrderList) {
                String source1 = outOrder.getSource() != null ? outOrder.getSource() : "";
                switch (source1) {
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;
                }
                Integer status1 = outOrder.getStatus();
                switch (status1) {
                    //0删除、1正常、2已过期、3已作废
                    case 0:
                        outOrder.setStatusName("删除");
                        break;
                    case 1:
                        outOrder.setStatusName("正常");
                        break;
                    case 2:
                        outOrder.setStatusName("已过期");
                        break;
                    case 3:
                        outOrder.setStatusName("已作废");
                        break;
                }
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus() != null ? outOrder.getDeliveryStatus() : 0).getDesc());
            }
            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                log.info("3医保退款，退款记录id:"+record.getId());
                entity.setMsg(entity.getMsg()+"--->3医保退款，退款记录id:"+record.getId());
                Integer status1 = record.getStatus();
                switch (status1) {
                    //0删除、1正常、2已过期、3已作废
                    case 0:
                        record.setStatusName("删除");
                        break;
                    case 1:
                        record.setStatusName("正常");
                        break;
                    case 2:
                        record.setStatusName("已过期");
                        break;
                    case 3:
                        record.setStatusName("已作废");
                        break;
                }
                record.setPaymentMethodName(PaymentMethodEnum.getValueEnum(record.getPaymentMethod()).getDesc());
                record.setPaymentStatusName(PaymentStatusEnum.getValueEnum(record.getPaymentStatus()).getDesc());
                if (record.getDeliveryStatus() != null) {
                    record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                }
                if (record.getMedicalInsuranceType() != null) {
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                switch (record.getPaymentType()) {
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }
                switch (record.getOperationType()) {
                    case 1:
                        record.setOperationTypeName("支付");
                        break;
                    case 2:
                        record.setOperationTypeName("退款");
                        break;
                }
            }
            List<PatientEntity> patientList = new ArrayList<>();
            List<OutOrderPayment> orderPaymentList = new ArrayList<>();
            //查询支付id
            if(outOrderPayment.getId()==null){
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if(StringUtils.isNotBlank(payOrderNo)){
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if(outOrderPayments.size()>0){
                        outOrderPayment.setId(outOrderPayments.get(0).getId());
                    }
                }
            }
            entity.setMsg("OutPayServiceImpl.hsRefund-"+outOrderPayment.getId());
            entity.setId(outOrderPayment.getPatientId());
            outOrderPayment.setOrderList(outOrderList);
            if(outOrderPaymentRecords.size()>0){
                log.info("3医保退款，退款记录id:"+outOrderPaymentRecords.get(0).getId());
                entity.setMsg(entity.getMsg()+"--->4医保退款，退款记录id:"+outOrderPaymentRecords.get(0).getId());
                // The first record's id is looked up again if still missing, so the snapshot
                // carries at least that id.
                if(outOrderPaymentRecords.get(0).getId()==null){
                    List<OutOrderPaymentRecord> list  = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery().eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                            .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus()).eq(OutOrderPaymentRecord::getOrderNo, outOrderPaymentRecords.get(0).getOrderNo()).eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue()));
                    if(list.size()>0){
                        Integer id = list.get(0).getId();
                        if(id!=null){
                            outOrderPaymentRecords.get(0).setId(id);
                        }
                    }
                }
            }
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            orderPaymentList.add(outOrderPayment);
            entity.setPaymentList(orderPaymentList);
            patientList.add(entity);
            String uuid = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(patientList);
            log.info("4医保退款，退款的json:"+msg);
            entity.setMsg(entity.getMsg()+"--->4医保退款，退款的json:"+msg);
            /**
             * 异步发送消息
             */
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]失败 \n" + throwable);
                }
            }, 5000L, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The returned VO has operation type PAYMENT_REFUND and the shared refund transaction
        // number.
        return ResponseData.success(payVo);
    }


    /**
     * 在线支付医保
     * @param onlineHsPayDto
     * @return
     */
    @Override
    public ResponseData onLineHsPay(OnlineHsPayDto onlineHsPayDto) {
        //更新就诊表的医疗类别和参保地
        AdmissionEntity admissionEntity = admissionMapper.queryAdmissionByOutpatientNo(onlineHsPayDto.getOutpatientNo()
                , onlineHsPayDto.getTenantId());
        // Saves the settlement's medical type and the insured region on the admission before the
        // payment is recorded.
        admissionEntity.setMedicalOutpatientType(onlineHsPayDto.getSetlinfo().getMed_type());
        admissionEntity.setInsuplcAdmdvs(onlineHsPayDto.getInsuplcAdmdvs());
        admissionMapper.updateById(admissionEntity);
        // No remote settlement is called. The DTO's setlinfo and certificate and region fields are
        // wrapped as if they were a settlement response.
        PaymentResponse paymentResponse = new PaymentResponse();
        paymentResponse.setSetlinfo(onlineHsPayDto.getSetlinfo());
        paymentResponse.setMdtrtCertNo(onlineHsPayDto.getMdtrtCertNo());
        paymentResponse.setInsuplcAdmdvs(onlineHsPayDto.getInsuplcAdmdvs());

        // The request is built only to read the batch number, payment method and cash part. The
        // call compiles because OnlineHsPayDto is a HsPayDto.
        OutpatientsettlementRequest outpatientsettlementRequest = generateOutpatientSettlement(paymentResponse,onlineHsPayDto);
        outpatientsettlementRequest.setAcct_used_flag(Objects.isNull(paymentResponse.getAcct_used_flag()) ? "1" : paymentResponse.getAcct_used_flag());
        outpatientsettlementRequest.setPsn_setlway(Objects.isNull(paymentResponse.getPsn_setlway()) ? "01" : paymentResponse.getPsn_setlway());
        // hsPayInfo stores the wrapped response as JSON, the same shape hsPayment stores for a
        // real settlement.
        BaseResponse<PaymentResponse> outpatientsettlement = BaseResponse.success(paymentResponse);
        Setlinfo setlinfo = onlineHsPayDto.getSetlinfo();
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no", onlineHsPayDto.getPayOrderNo());
        //查询支付单
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        // The settlement method comes from the DTO, not from the pre-settlement path.
        outOrderPayment.setSettlementMethod(onlineHsPayDto.getSettlementMethod());
        outOrderPayment.setActualPayment(setlinfo.getMedfee_sumamt()); //实际支付
        // Same rule as hsPayment: a cash part above zero keeps the caller's method, and otherwise
        // the row is marked PAY_MEDICAL_INSURANCE.
        if (!Objects.isNull(outpatientsettlementRequest.getPaymentMethod()) && BigDecimal.ZERO.compareTo(outpatientsettlementRequest.getPsn_cash_pay()) < 0) {
            //患者个人自费大于0
            outOrderPayment.setPaymentMethod(outpatientsettlementRequest.getPaymentMethod());
            outOrderPayment.setPayChannel(PaymentMethodEnum.getEnum(outpatientsettlementRequest.getPaymentMethod()).getPayChannel());
        } else {
            //医保支付
            outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getValue());
            outOrderPayment.setPayChannel(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getPayChannel());
        }
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderPayment.setPaymentType(PaymentTypeEnum.OFFLINE_PAYMENT.getValue());
        outOrderPayment.setHsPayInfo(JSONObject.toJSONString(outpatientsettlement));
        outOrderPayment.setPsnNo(setlinfo.getPsn_no());//人员编号
        outOrderPayment.setMdtrtId(setlinfo.getMdtrt_id());//就诊ID
        outOrderPayment.setSetlId(setlinfo.getSetl_id());// 医疗保障结算ID
        outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));//结算时间
        outOrderPayment.setPayCost(setlinfo.getAcct_pay()); //个人账户支付
        outOrderPayment.setPubCost(setlinfo.getFund_pay_sumamt()); //基金支付
        outOrderPayment.setOwnCost(setlinfo.getPsn_cash_pay()); //患者自费
        outOrderPayment.setPaymentTransactionNo(setlinfo.getSetl_id());
        outOrderPayment.setCheckerId(new Integer(onlineHsPayDto.getOpter()));
        outOrderPayment.setCheckerName(onlineHsPayDto.getOpter_name());
        outOrderPayment.setInsuplcAdmdvs(paymentResponse.getInsuplcAdmdvs());//参保地医保
        outOrderPayment.setInsutype(paymentResponse.getSetlinfo().getInsutype());
        outOrderPaymentMapper.updateById(outOrderPayment);
        pushEtube(outOrderPayment);
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no", outpatientsettlementRequest.getChrg_bchno());
        //更新订单信息
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();
        // One transaction number is shared by all records here, unlike hsPayment, which draws one
        // per order.
        String transactionNo = UUIDUtils.getTransactionNo();
        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            order.setActualPayment(order.getTotalAmount());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            // The id is cleared so that insert creates a new record.
            outOrderPaymentRecord.setId(null);
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());//订单编号
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());//状态
            outOrderPaymentRecord.setAmount(order.getAmount()); //订单价格
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount()); //实际支付
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());//支付状态
            outOrderPaymentRecord.setQuantity(1);//支付数量
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT.getValue());//操作类型1支付2退款
            outOrderPaymentRecord.setTransactionNumber(transactionNo); //交易编号
            outOrderPaymentRecord.setCheckerName(onlineHsPayDto.getOpter_name());
            outOrderPaymentRecord.setCheckerId(new Integer(onlineHsPayDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);

            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
            //插入后未回填主键时，按条件查回记录ID
            if (outOrderPaymentRecord.getId() == null) {
                List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper
                        .selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery()
                                .eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                                .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus())
                                .eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo())
                                .eq(OutOrderPaymentRecord::getAmount, order.getAmount())
                                .eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue())
                        );
                if (list.size() > 0) {
                    Integer id = list.get(0).getId();
                    outOrderPaymentRecord.setId(id);
                }
            }
            outOrderPaymentRecords.add(outOrderPaymentRecord);
        }


        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        BeanUtils.copyProperties(paymentResponse.getSetlinfo(), hsSettlementInfoEntity);

        // The DTO's setldetail list is stored as JSON and then parsed back into detail rows below.
        hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(onlineHsPayDto.getSetldetail()));
        hsSettlementInfoEntity.setTenantId(onlineHsPayDto.getTenantId());
        hsSettlementInfoEntity.setSettlmentStatus("1");
        hsSettlementInfoEntity.setInsuplc_admdvs(paymentResponse.getInsuplcAdmdvs());
        hsSettlementInfoEntity.setDise_codg(paymentResponse.getDiseCodg());
        hsSettlementInfoEntity.setDise_name(paymentResponse.getDiseName());
        log.info("插入医保结算信息，{}", JSONObject.toJSONString(hsSettlementInfoEntity));
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());

        if (jsonArray != null && !jsonArray.isEmpty()) {
            List<OutHsSettlementInfoDetaiEntity> detailList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OutHsSettlementInfoDetaiEntity detail = new OutHsSettlementInfoDetaiEntity();
                detail.setTenantId(hsSettlementInfoEntity.getTenantId());
                detail.setSetlId(hsSettlementInfoEntity.getSetl_id());
                detail.setFundPayType(jsonObject.getString("fund_pay_type"));
                if(!StrUtil.isBlank(detail.getFundPayType())){
                    SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                    sysDictValueDTO.setType("fund_pay_type");
                    sysDictValueDTO.setValue(detail.getFundPayType());
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO
                            ,hsSettlementInfoEntity.getTenantId()+"");
                    List<SysDictValueVo> data = pageResponseData.getData().getRecords();
                    detail.setFundPayTypeName(data!=null&&!data.isEmpty() ? data.get(0).getLabel() :"");
                }
                detail.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                detail.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                detail.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                detailList.add(detail);
            }
            outHsSettlementInfoDetailMapper.insertList(detailList);
        }
        //根据订单取出需发药的处方号，逐个发药
        List<String> strings = outOrderMapper.dispenseMedicineByOrder(outOrderList);
        for (String string : strings) {
            OutPrescriptionDto dto = new OutPrescriptionDto();
            dto.setPrescriptionNo(string);
            //优先取当前登录信息，取不到时使用入参中的操作员
            Integer tenant = commonRequest.getTenant();
            Integer userId = commonRequest.getUserId();
            String userName = commonRequest.getUserName();
            if (tenant == null) {
                tenant = onlineHsPayDto.getTenantId();
            }
            if (userId == null) {
                userId = Integer.valueOf(onlineHsPayDto.getOpter());
            }
            if (StringUtils.isBlank(userName)) {
                userName = onlineHsPayDto.getOpter_name();
            }
            dto.setTenantId(tenant);
            dto.setOperatorId(userId);
            dto.setOperatorName(userName);
            outPrescriptionService.dispenseMedicine(dto);
        }

        // Failures in the label conversion and the send are printed and swallowed, so the recorded
        // payment is kept.
        try {
            //数据字典转换
            outOrderPayment.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrderPayment.getPaymentStatus()).getDesc());//支付状态
            outOrderPayment.setPaymentMethodName(PaymentMethodEnum.getValueEnum(outOrderPayment.getPaymentMethod()).getDesc());//支付方式
            outOrderPayment.setSettlementMethodName(SettlementMethodEnum.getValueEnum(outOrderPayment.getSettlementMethod()).getDesc());//结算方式
            //1.线上 2.线下
            String source = outOrderPayment.getSource()!=null?outOrderPayment.getSource():"";
            switch (source){
                case "1":
                    outOrderPayment.setSource("线上");
                    break;
                case "2":
                    outOrderPayment.setSource("线下");
                    break;
            }
            //状态
            Integer status = outOrderPayment.getStatus();
            switch (status){
                case 0:
                    outOrderPayment.setStatusName("删除");
                    break;
                case 1:
                    outOrderPayment.setStatusName("正常");
                    break;
                case 2:
                    outOrderPayment.setStatusName("已过期");
                    break;
                case 3:
                    outOrderPayment.setStatusName("已作废");
                    break;
            }


            for (OutOrder outOrder : outOrderList) {
                //订单来源 1.线上 2.线下
                String source1 = outOrder.getSource()!=null?outOrder.getSource():"";
                switch (source1){
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;
                }
                //订单状态
                Integer status1 = outOrder.getStatus();
                switch (status1){
                    case 0:
                        outOrder.setStatusName("删除");
                        break;
                    case 1:
                        outOrder.setStatusName("正常");
                        break;
                    case 2:
                        outOrder.setStatusName("已过期");
                        break;
                    case 3:
                        outOrder.setStatusName("已作废");
                        break;
                }
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());//支付状态
                //配送状态
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus()!=null?outOrder.getDeliveryStatus():0).getDesc());
            }
            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                Integer status1 = record.getStatus();
                switch (status1){
                    case 0:
                        record.setStatusName("删除");
                        break;
                    case 1:
                        record.setStatusName("正常");
                        break;
                    case 2:
                        record.setStatusName("已过期");
                        break;
                    case 3:
                        record.setStatusName("已作废");
                        break;
                }
                //支付方式
                record.setPaymentMethodName(PaymentMethodEnum.getValueEnum(record.getPaymentMethod()).getDesc());
                //支付状态
                record.setPaymentStatusName(PaymentStatusEnum.getValueEnum(record.getPaymentStatus()).getDesc());
                //配送状态
                if(record.getDeliveryStatus()!=null){
                    record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                }
                //医保类型
                if(record.getMedicalInsuranceType()!=null){
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                //结算方式
                record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());

                Integer paymentType = record.getPaymentType();
                switch (paymentType){
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }


                //操作类型：1：支付 2：退款
                Integer operationType = record.getOperationType();
                switch (operationType){
                    case 1:
                        record.setOperationTypeName("支付");
                        break;
                    case 2:
                        record.setOperationTypeName("退款");
                        break;
                }
            }
            List<PatientEntity> patientList = new ArrayList<>();
            List<OutOrderPayment> orderPaymentList = new ArrayList<>();
            PatientEntity entity = new PatientEntity();
            if (outOrderPayment.getId() == null) {
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if (StringUtils.isNotBlank(payOrderNo)) {
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper
                            .selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));

                    if (outOrderPayments.size() > 0) {
                        outOrderPayment.setId(outOrderPayments.get(0).getId());
                    }
                }
            }
            entity.setMsg("OutPayServiceImpl.onLineHsPay-" + outOrderPayment.getId());
            entity.setId(outOrderPayment.getPatientId());
            outOrderPayment.setOrderList(outOrderList);
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            orderPaymentList.add(outOrderPayment);
            entity.setPaymentList(orderPaymentList);
            patientList.add(entity);
            String key = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(patientList);
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {

                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]失败 \n" + throwable);
                }
            }, 5000L, 1, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The caller gets the shared transaction number rather than the pay order number.
        return ResponseData.success(transactionNo);
    }


    @Override
    public ResponseData onlineHsRefund(OnlineHsRefundDto onlineHsRefundDto) {
        // Refunds a completed payment from settlement info passed in the DTO, with no remote
        // refund call. Drug stock is returned, the row and orders are marked refunded, and
        // records, a settlement row and the snapshot are written.
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no",onlineHsRefundDto.getPayOrderNo())
                .eq("payment_status",PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        OutOrderPayment outOrderPayment =outOrderPaymentMapper.selectOne(queryWrapper);
        if (Objects.isNull(outOrderPayment)) {
            return ResponseData.error("未查询到有效订单！");
        }
        Boolean isDrug =false;
        List<OutOrder> presOrderList = new ArrayList<>();
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no",onlineHsRefundDto.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        ResponseData responseData1 = this.checkOnLineOFFLineList(outOrderList,onlineHsRefundDto.getOperatorSource());
        if (!responseData1.isSuccess()){
            return responseData1;
        }
        for (OutOrder order : outOrderList) {
            if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(order.getOrderType())) {
                isDrug =true;
                presOrderList.add(order);
            }
        }
        if (isDrug){
            // Stock for drug orders is returned before any local change. A failed stock return
            // stops the refund.
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(onlineHsRefundDto.getTenantId(),presOrderList,onlineHsRefundDto.getOpterName(),new Integer(onlineHsRefundDto.getOpter()));
            if (!drugResponseData.isSuccess()){
                return drugResponseData;
            }
        }
        Setlinfo setlinfo = onlineHsRefundDto.getSetlinfo();
        List<Setldetail> setldetail = onlineHsRefundDto.getSetldetail();
        // The refund amount is the negated total fee from the DTO's setlinfo, and the settlement
        // id becomes the refund transaction number and refund setl id.
        outOrderPayment.setRefundAmount(setlinfo.getMedfee_sumamt().negate());
        outOrderPayment.setRefundTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));
        outOrderPayment.setRefundTransactionNo(setlinfo.getSetl_id());
        outOrderPayment.setRefundCheckerId(new Integer(onlineHsRefundDto.getOpter()));
        outOrderPayment.setRefundCheckerName(onlineHsRefundDto.getOpterName());
        outOrderPayment.setRefundSetlId(setlinfo.getSetl_id());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment().subtract(outOrderPayment.getRefundAmount()));
        outOrderPaymentMapper.updateById(outOrderPayment);
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> outOrderPaymentRecords =new ArrayList<>();
        for (OutOrder order : outOrderList) {
            // Orders get a refunded status and their actual payment set to total. Their
            // refundAmount is not set here, unlike in hsRefund.
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            order.setActualPayment(order.getTotalAmount());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setPaymentTime(new Date());
            outOrderPaymentRecord.setId(null);
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount().negate());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            outOrderPaymentRecord.setQuantity(-1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecord.setCheckerName(onlineHsRefundDto.getOpterName());
            outOrderPaymentRecord.setCheckerId(new Integer(onlineHsRefundDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);
            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
            // insert gave no id back: look up a matching stored record
            if (outOrderPaymentRecord.getId() == null) {
                // The fallback lookup runs only when insert returned no id, matching on
                // transaction number, status, order, amount and PAYMENT type.
                List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery()
                        .eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                        .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus())
                        .eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo())
                        .eq(OutOrderPaymentRecord::getAmount, order.getAmount())
                        .eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue())
                );
                if (list.size() > 0) {
                    Integer id = list.get(0).getId();
                    outOrderPaymentRecord.setId(id);
                }
            }
            outOrderPaymentRecords.add(outOrderPaymentRecord);
            if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(order.getOrderType()) || OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(order.getOrderType())) {
                presOrderList.add(order);
            }
        }
        //保存交易信息
        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        BeanUtils.copyProperties(setlinfo,hsSettlementInfoEntity);
        hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(setldetail));
        hsSettlementInfoEntity.setTenantId(onlineHsRefundDto.getTenantId());
        // The settlement row has status "2" but no refdSetlFlag, and the original charge row is
        // not touched here.
        hsSettlementInfoEntity.setSettlmentStatus("2");
        hsSettlementInfoEntity.setInsuplc_admdvs(outOrderPayment.getInsuplcAdmdvs());
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        // As in the other flows, label and send failures are printed and swallowed.
        try {
            outOrderPayment.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrderPayment.getPaymentStatus()).getDesc());
            outOrderPayment.setPaymentMethodName(PaymentMethodEnum.getValueEnum(outOrderPayment.getPaymentMethod()).getDesc());
            outOrderPayment.setSettlementMethodName(SettlementMethodEnum.getValueEnum(outOrderPayment.getSettlementMethod()).getDesc());
            String source = outOrderPayment.getSource() != null ? outOrderPayment.getSource() : "";
            switch (source) {
                case "1":
                    outOrderPayment.setSource("线上");
                    break;
                case "2":
                    outOrderPayment.setSource("线下");
                    break;
            }
            Integer status = outOrderPayment.getStatus();
            switch (status) {
                case 0:
                    outOrderPayment.setStatusName("删除");
                    break;
                case 1:
                    outOrderPayment.setStatusName("正常");
                    break;
                case 2:
                    outOrderPayment.setStatusName("已过期");
                    break;
                case 3:
                    outOrderPayment.setStatusName("已作废");
                    break;
            }
            for (OutOrder outOrder : outOrderList) {
                String source1 = outOrder.getSource() != null ? outOrder.getSource() : "";
                switch (source1) {
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;
                }
                Integer status1 = outOrder.getStatus();
                switch (status1) {
                    case 0:
                        outOrder.setStatusName("删除");
                        break;
                    case 1:
                        outOrder.setStatusName("正常");
                        break;
                    case 2:
                        outOrder.setStatusName("已过期");
                        break;
                    case 3:
                        outOrder.setStatusName("已作废");
                        break;
                }
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus() != null ? outOrder.getDeliveryStatus() : 0).getDesc());
            }

            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                Integer status1 = record.getStatus();
                switch (status1) {
                    case 0:
                        record.setStatusName("删除");
                        break;
                    case 1:
                        record.setStatusName("正常");
                        break;
                    case 2:
                        record.setStatusName("已过期");
                        break;
                    case 3:
                        record.setStatusName("已作废");
                        break;
                }
                record.setPaymentMethodName(PaymentMethodEnum.getValueEnum(record.getPaymentMethod()).getDesc());
                record.setPaymentStatusName(PaymentStatusEnum.getValueEnum(record.getPaymentStatus()).getDesc());
                if (record.getDeliveryStatus() != null) {
                    record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                }
                if (record.getMedicalInsuranceType() != null) {
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                Integer paymentType = record.getPaymentType();
                switch (paymentType) {
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }
                Integer operationType = record.getOperationType();
                switch (operationType) {
                    case 1:
                        record.setOperationTypeName("支付");
                        break;
                    case 2:
                        record.setOperationTypeName("退款");
                        break;
                }
            }

            List<PatientEntity> patientList = new ArrayList<>();
            List<OutOrderPayment> orderPaymentList = new ArrayList<>();
            PatientEntity entity = new PatientEntity();
            if (outOrderPayment.getId() == null) {
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if (StringUtils.isNotBlank(payOrderNo)) {
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if (outOrderPayments.size() > 0) {
                        outOrderPayment.setId(outOrderPayments.get(0).getId());
                    }
                }
            }
            entity.setMsg("OutPayServiceImpl.onlineHsRefund-"+outOrderPayment.getId());
            entity.setId(outOrderPayment.getPatientId());
            outOrderPayment.setOrderList(outOrderList);
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            orderPaymentList.add(outOrderPayment);
            entity.setPaymentList(orderPaymentList);
            patientList.add(entity);
            String key = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(patientList);

            //发送消息
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]失败 \n" + throwable);
                }
            }, 5000L, 1, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment,payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return ResponseData.success(payVo);
    }


    @Override
    public ResponseData wisdomPay(HsPayDto hsPayDto) {
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no",hsPayDto.getPayOrderNo());
        OutOrderPayment outOrderPayment =outOrderPaymentMapper.selectOne(queryWrapper);
        outOrderPayment.setActualPayment(hsPayDto.getActualPayment());
        outOrderPayment.setPaymentMethod(hsPayDto.getPaymentMethod());
        // The channel is read from the enum entry for the given method, so the method must be one
        // PaymentMethodEnum knows.
        outOrderPayment.setPayChannel(PaymentMethodEnum.getEnum(hsPayDto.getPaymentMethod()).getPayChannel());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderPayment.setPaymentType(PaymentTypeEnum.OFFLINE_PAYMENT.getValue());
        // The payment time comes from the caller as a full date-time string, parsed by DateUtils.
        outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(hsPayDto.getPaymentTime()));
        outOrderPayment.setCheckerId(new Integer(hsPayDto.getOpter()));
        outOrderPayment.setCheckerName(hsPayDto.getOpter_name());
        outOrderPaymentMapper.updateById(outOrderPayment);
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no",hsPayDto.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            order.setActualPayment(order.getTotalAmount());
            String transactionNo = UUIDUtils.getTransactionNo();
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setId(null);
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            outOrderPaymentRecord.setQuantity(1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecord.setCheckerName(hsPayDto.getOpter_name());
            outOrderPaymentRecord.setCheckerId(new Integer(hsPayDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);
            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
        }
        return ResponseData.success(hsPayDto.getPayOrderNo());
    }



    @Override
    public ResponseData<?> wisHsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        // The DTO's outpatientNo field is matched against order_no to find one pending order. The
        // order's real outpatient number then replaces it before pre-settlement.
        String outpatientNo = hsPreparePayDto.getOutpatientNo();
        LambdaQueryWrapper<OutOrder> outOrderLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outOrderLambdaQueryWrapper
                .eq(OutOrder::getOrderNo, outpatientNo)
                .eq(OutOrder::getPaymentStatus, PaymentStatusEnum.PAYMENT_PENDING.getValue())
                .eq(OutOrder::getStatus, OutpatientDataStatusEnum.NORMAL.getValue())
                .last("limit 1");
        OutOrder outOrder = outOrderMapper.selectOne(outOrderLambdaQueryWrapper);
        if (Objects.isNull(outOrder)){
            throw new RunDisplayException("未查询到待缴费订单！");
        }
        LambdaQueryWrapper<OutPrescription> outPrescriptionLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outPrescriptionLambdaQueryWrapper
                .eq(OutPrescription::getPrescriptionNo, outOrder.getPrescriptionNo())
                .eq(OutPrescription::getPrescriptionStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue())
                .last("limit 1");
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(outPrescriptionLambdaQueryWrapper);
        // medType defaults to "11" and becomes "14" only when the order's normal prescription has
        // a non-empty diagnosis code and name and the code is not "1".
        hsPreparePayDto.setMedType("11");
        // For example, a prescription with code "1", or with no prescription at all, stays "11". A
        // code such as "E11" with a name gives "14" and copies both to the DTO.
        if (Objects.isNull(outPrescription) || Objects.isNull(outPrescription.getDiagCode()) || Objects.isNull(outPrescription.getDiagName())
                || "".equals(outPrescription.getDiagCode()) || "".equals(outPrescription.getDiagName())
                || "1".equals(outPrescription.getDiagCode())
        ) {
        } else {
            hsPreparePayDto.setMedType("14");
            hsPreparePayDto.setDiseCodg(outPrescription.getDiagCode());
            hsPreparePayDto.setDiseName(outPrescription.getDiagName());
        }
        hsPreparePayDto.setOutpatientNo(outOrder.getOutpatientNo());
        return hsPreparePayment(hsPreparePayDto);
    }


    @Override
    public ResponseData<?> ihosHsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        // Finds the prescription by number, collects every prescription sharing its main_id, and
        // pre-settles all their pending orders together under the first order's outpatient number.
        QueryWrapper<OutPrescription> outPrescriptionQueryWrapper = new QueryWrapper<>();
        outPrescriptionQueryWrapper.eq("prescription_no",hsPreparePayDto.getPrescriptionNo());
        outPrescriptionQueryWrapper.last("limit 1");
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(outPrescriptionQueryWrapper);
        QueryWrapper<OutPrescription> mainQueryWrapper = new QueryWrapper<>();
        mainQueryWrapper.eq("main_id",outPrescription.getMainId());
        List<OutPrescription> outPrescriptions = outPrescriptionMapper.selectList(mainQueryWrapper);
        List<String> prescriptionNoList = outPrescriptions.stream().map(OutPrescription::getPrescriptionNo).collect(Collectors.toList());
        // Any non-null diagnosis code, even an empty one, switches medType to "14" and copies the
        // code and name.
        if(!Objects.isNull(outPrescription.getDiagCode())){
            hsPreparePayDto.setMedType("14");

            hsPreparePayDto.setDiseName(outPrescription.getDiagName());
            hsPreparePayDto.setDiseCodg(outPrescription.getDiagCode());
        }
        QueryWrapper<OutOrder> queryWrapperOrder = new QueryWrapper<>();
        queryWrapperOrder.in("prescription_no",prescriptionNoList)
                .eq("status",OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_PENDING.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapperOrder);
        List<String> orderNoList = outOrderList.stream().map(OutOrder::getOrderNo).collect(Collectors.toList());
        hsPreparePayDto.setOrderNoList(orderNoList);
        hsPreparePayDto.setOutpatientNo(outOrderList.get(0).getOutpatientNo());
        return hsPreparePayment(hsPreparePayDto);
    }


    /**
     * Builds, without saving, a pending payment row for the orders. amount and totalAmount are the
     * orders' sums, the preferential part is zero, and it expires EXPIRATION_TIME minutes from
     * now.
     */
    private static OutOrderPayment newOutOrderPayment(AdmissionEntity admissionEntity, FeeBillCreationDto parameter, List<OutOrder> outOrderList) {
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        // UUIDUtils supplies the new pay order number, which becomes the Redis key and batch
        // number in the Hs flows.
        String payOrderNo = UUIDUtils.getPayOrderNo();
        log.info("订单创建-->>生成的支付单号:{}", payOrderNo);

        // 创建并初始化订单
        OutOrderPayment outOrderPayment = new OutOrderPayment();
        outOrderPayment.setPatientId(admissionEntity.getPatientId());
        outOrderPayment.setPatientName(admissionEntity.getPatientName());
        outOrderPayment.setTenantId(parameter.getTenantId());
        outOrderPayment.setPayOrderNo(payOrderNo);
        outOrderPayment.setOutpatientNo(parameter.getOutpatientNo());
        // The payment name is the caller's name with "订单" appended. A null name becomes the text
        // "null订单".
        outOrderPayment.setPayOrderName(parameter.getPayOrderName() + "订单");
        outOrderPayment.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPayment.setPaymentExpirationTime(DateUtil.offset(new Date(), DateField.MINUTE, EXPIRATION_TIME));
        outOrderPayment.setAmount(amount);
        outOrderPayment.setActualPreferentialPayment(new BigDecimal("0"));
        // The total subtracts the preferential part, which is always zero here. For example,
        // orders totalling 120 give a totalAmount of 120.
        outOrderPayment.setTotalAmount(totalAmount.subtract(outOrderPayment.getActualPreferentialPayment()));
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_PENDING.getValue());
        outOrderPayment.setSettlementMethod(parameter.getSettlementMethod());
        outOrderPayment.setRemark(parameter.getRemark());
        outOrderPayment.setSource(parameter.getSource());

        return outOrderPayment;
    }


    public void pushEtube(OutOrderPayment outOrderPayment){
        return ;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<?> moveHsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        // The tenant is always forced to 1, whatever the caller sent.
        hsPreparePayDto.setTenantId(1);
        log.info("线上医保预结算入参hsPreparePayDto:{}", JSON.toJSONString(hsPreparePayDto));
        log.info("医保预结算人员编号{},medType：{},当前备案病种：{}", hsPreparePayDto.getPayOrderNo(), hsPreparePayDto.getMedType(), hsPreparePayDto.getDiseName());
        // medType "14" without a disease code is refused before any query runs.
        if("14".equals(hsPreparePayDto.getMedType())&&StrUtil.isBlank(hsPreparePayDto.getDiseCodg())){
            return ResponseData.error("预结算失败，慢病结算备案病种不可为空！");
        }

        QueryWrapper<OutOrder> queryWrapperOrder = new QueryWrapper<>();
        queryWrapperOrder.in("order_no", hsPreparePayDto.getOrderNoList());
        queryWrapperOrder.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapperOrder.eq("payment_status", PaymentStatusEnum.PAYMENT_PENDING.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapperOrder);
        // Uses the same settle-type rule as hsPreparePayment, but not the medType "14" checks on
        // registration and HS_SELF orders.
        List<String> uniqueRemarks = outOrderList.stream().filter(
                        item -> !OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(item.getOrderType()))
                .filter(item->!OrderSettleTypeEnum.HS_SELF.getCode().equals(item.getSettleTypeCode()))
                .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
        if (uniqueRemarks.size() > 1) {
            return ResponseData.error("预结算失败：当前订单存在多种支付方式:" + String.join("、", uniqueRemarks) + "不可一起结算！");
        }
        boolean hasCashSelfOrder = outOrderList.stream()
                .anyMatch(item -> OrderSettleTypeEnum.CASH_SELF.getCode().equals(item.getSettleTypeCode()));
        if (hasCashSelfOrder) {
            return ResponseData.error("预结算失败：当前订单存在需要现金自费的收费项目不可参与医保结算！");
        }
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

        PatientInfoRequest patientInfoRequest = new PatientInfoRequest();
        // Both the certificate number and the visit certificate number are the card number, sent
        // with visit certificate type "02" for the insured-person lookup.
        patientInfoRequest.setCertno(hsPreparePayDto.getCardNo());
        patientInfoRequest.setMdtrt_cert_no(hsPreparePayDto.getCardNo());
        patientInfoRequest.setMdtrt_cert_type("02");
        patientInfoRequest.setTenantId(hsPreparePayDto.getTenantId());
        log.info("1101获取参保信息入参:{}", JSONObject.toJSONString(patientInfoRequest));
        ResponseData<HsBaseResponse<HsPatientInfoResponse>> hsPatientInfo = hsServiceFeign.hsPatientInfo(patientInfoRequest);
        log.info("1101获取参保信息出参:{}", JSONObject.toJSONString(hsPatientInfo));
        if (Objects.isNull(hsPatientInfo) || !hsPatientInfo.isSuccess()) {
            return ResponseData.error(Objects.isNull(hsPatientInfo) || Objects.isNull(hsPatientInfo.getData()) ? "获取参保信息失败！" : hsPatientInfo.getData().getErr_msg());
        }
        BaseinfoEntity baseinfo = hsPatientInfo.getData().getOutput().getBaseinfo();
        List<Insuinfo> insuinfo = hsPatientInfo.getData().getOutput().getInsuinfo();
        // Only entries with psn_insu_stas "1" are kept, sorted by balance parsed as BigDecimal
        // from high to low. For example, balances "30" and "120.5" put 120.5 first, and it is
        // chosen.
        List<Insuinfo> insuinfos = insuinfo.stream().filter(item -> "1".equals(item.getPsn_insu_stas())).sorted(Comparator.comparing(Insuinfo::getBalc, Comparator.comparing(BigDecimal::new)).reversed()) // 从大到小排序
                .collect(Collectors.toList());
        if (insuinfos.isEmpty()) {
            return ResponseData.error("预结算失败，未查到正常参保状态的参保信息！");
        }
        Insuinfo insuinfo1 = insuinfos.get(0);
        log.info("选中的参保信息:{}",JSONObject.toJSONString(insuinfo1));
        hsPreparePayDto.setInsuplcAdmdvs(insuinfo1.getInsuplc_admdvs());
        hsPreparePayDto.setInsutype(insuinfo1.getInsutype());
        hsPreparePayDto.setPsnType(insuinfo1.getPsn_type());
        // The person number, name and certificate type are taken from the lookup, replacing
        // anything the caller sent.
        hsPreparePayDto.setPsnNo(baseinfo.getPsn_no());
        hsPreparePayDto.setPatientName(baseinfo.getPsn_name());
        hsPreparePayDto.setPsnCertType(baseinfo.getPsn_cert_type());
        // The visit certificate type sent to orderCharge's later steps is "01", unlike the "02"
        // used for the lookup.
        hsPreparePayDto.setMdtrtCertType("01");
        hsPreparePayDto.setMdtrtCertNo(hsPreparePayDto.getCardNo());
        FeeBillCreationDto feeBillCreationDto = new FeeBillCreationDto();
        feeBillCreationDto.setOrderNoList(hsPreparePayDto.getOrderNoList());
        feeBillCreationDto.setOperatorId(new Integer(hsPreparePayDto.getOpter()));
        feeBillCreationDto.setOperatorName(hsPreparePayDto.getOpter_name());
        feeBillCreationDto.setTenantId(hsPreparePayDto.getTenantId());
        feeBillCreationDto.setTotalAmount(totalAmount);
        feeBillCreationDto.setAmount(amount);
        feeBillCreationDto.setOutpatientNo(hsPreparePayDto.getOutpatientNo());
        feeBillCreationDto.setPayOrderName(hsPreparePayDto.getPayOrderName());
        // Source "4" is stored on the new payment row through newOutOrderPayment.
        feeBillCreationDto.setSource("4");
        // Same region-to-method mapping as hsPreparePayment, for example 369900 gives PRVN and a
        // 3601 prefix gives STTLE.
        if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && "369900".equals(hsPreparePayDto.getInsuplcAdmdvs())) {
            //参保地为369900
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && hsPreparePayDto.getInsuplcAdmdvs().startsWith("36") && !hsPreparePayDto.getInsuplcAdmdvs().startsWith("3601")) {
            //参保地以36开头但不以3601开头
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN_OTHER.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && !hsPreparePayDto.getInsuplcAdmdvs().startsWith("36")) {
            //参保地不以36开头
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_OUT_PRVN_OTHER.getValue());
        } else {
            //参保地为空或以3601开头
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue());
        }

        feeBillCreationDto.setOperatorSource(hsPreparePayDto.getOperatorSource());
        // orderCharge runs inside this transaction and takes the visit key. Its error is returned
        // unchanged.
        ResponseData<FeeBillCreationVo> orderCharge = orderCharge(feeBillCreationDto);
        if (Objects.isNull(orderCharge) || orderCharge.isError()) {
            return orderCharge;
        }
        hsPreparePayDto.setPayOrderNo(orderCharge.getData().getPayOrderNo());
        RegMovePayInfoRequest regMovePayInfoRequest = new RegMovePayInfoRequest();
        BeanUtils.copyProperties(hsPreparePayDto, regMovePayInfoRequest);
        RegistrationRequest registrationRequest = new RegistrationRequest();
        registrationRequest.setCard_sn(hsPreparePayDto.getCardSn());
        registrationRequest.setCertno(hsPreparePayDto.getCardNo());
        registrationRequest.setPsn_cert_type(hsPreparePayDto.getPsnCertType());
        registrationRequest.setMdtrt_cert_no(hsPreparePayDto.getMdtrtCertNo());
        registrationRequest.setMdtrt_cert_type(hsPreparePayDto.getMdtrtCertType());
        registrationRequest.setIpt_otp_no(hsPreparePayDto.getOutpatientNo());
        registrationRequest.setTenantId(hsPreparePayDto.getTenantId());
        AdmissionEntity admission = admissionMapper.queryAdmissionByOutpatientNo(hsPreparePayDto.getOutpatientNo(), hsPreparePayDto.getTenantId());
        // The card must match ignoring case and the looked-up name must match the admission
        // exactly, otherwise the pre-settlement stops.
        if (!hsPreparePayDto.getCardNo().equalsIgnoreCase(admission.getPatientCardNo())||!hsPreparePayDto.getPatientName().equals(admission.getPatientName())) {
            return ResponseData.error("预结算失败，参保人信息与订单信息不符合！");
        }
        admission.setMedicalType(String.valueOf(feeBillCreationDto.getSettlementMethod()));
        admission.setMedicalOutpatientType(hsPreparePayDto.getMedType());
        // The region saved on the admission is the chosen insurance entry's, not a value from the
        // caller.
        admission.setInsuplcAdmdvs(insuinfo1.getInsuplc_admdvs());
        admissionMapper.updateById(admission);
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(admission.getDoctorId());
        ResponseData<?> newSysDoctorIdVoResponseData = sysServiceFeign.newDoctorById(sysDoctorDto);
        if (Objects.isNull(newSysDoctorIdVoResponseData) || !newSysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败");
        }

        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        if (Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败" + JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
        if (Objects.isNull(sysDoctorIdVo.getHsCode()) || "".equals(sysDoctorIdVo.getHsCode())) {
            return ResponseData.error("查询医生贯标码失败，请完善医生信息！");
        }
        registrationRequest.setDept_code(sysDoctorIdVo.getDepartmentId());
        registrationRequest.setDept_name(sysDoctorIdVo.getDepartmentName());
        registrationRequest.setAtddr_no(sysDoctorIdVo.getHsCode());
        registrationRequest.setDr_name(sysDoctorIdVo.getUserName());
        registrationRequest.setPsn_name(hsPreparePayDto.getPatientName());
        registrationRequest.setPsn_no(hsPreparePayDto.getPsnNo());
        registrationRequest.setPsn_type(hsPreparePayDto.getPsnType());
        registrationRequest.setInsutype(hsPreparePayDto.getInsutype());
        registrationRequest.setInsuplc_admdvs(hsPreparePayDto.getInsuplcAdmdvs());
        registrationRequest.setBegntime(DateUtils.dateToFullString(admission.getCreateTime()));
        // The department id is also sent as caty.
        registrationRequest.setCaty(sysDoctorIdVo.getDepartmentId());
        MoveMdtrtinfoRequest moveMdtrtinfo = new MoveMdtrtinfoRequest();
        moveMdtrtinfo.setDiseCodg(hsPreparePayDto.getDiseCodg());
        moveMdtrtinfo.setDiseName(hsPreparePayDto.getDiseName());
        moveMdtrtinfo.setPsnNo(hsPreparePayDto.getPsnNo());
        moveMdtrtinfo.setMedType(hsPreparePayDto.getMedType());
        List<MoveUploadInfoDiseinfoListRequest> diseinfo = new ArrayList<>();
        List<MoveUploadInfoFeedetailListRequest> feedetailList = new ArrayList<>();
        List<String> orderNos = hsPreparePayDto.getOrderNoList();
        for (String orderNo : orderNos) {
            QueryWrapper<OutOrder> query = new QueryWrapper<>();
            query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
            query.eq("order_no", orderNo);
            OutOrder outOrder = outOrderMapper.selectOne(query);
            if (OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(outOrder.getOrderType())) {
                //挂号收费收费类型为Z00.001、健康查体
                MoveUploadInfoDiseinfoListRequest moveUploadInfoDiseinfoListRequest = new MoveUploadInfoDiseinfoListRequest();
                moveUploadInfoDiseinfoListRequest.setDiagSrtNo("1");
                moveUploadInfoDiseinfoListRequest.setDiagType("1");
                moveUploadInfoDiseinfoListRequest.setDiagCode("Z00.001");
                moveUploadInfoDiseinfoListRequest.setDiagName("健康查体");
                moveUploadInfoDiseinfoListRequest.setDiagDept(sysDoctorIdVo.getDepartmentName());
                moveUploadInfoDiseinfoListRequest.setDiseDorName(sysDoctorIdVo.getUserName());
                moveUploadInfoDiseinfoListRequest.setDiagTime(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
                moveUploadInfoDiseinfoListRequest.setValiFlag("1");
                moveUploadInfoDiseinfoListRequest.setDiseDorNo(sysDoctorIdVo.getHsCode());
                diseinfo.add(moveUploadInfoDiseinfoListRequest);
                MoveUploadInfoFeedetailListRequest moveUploadInfoFeedetailListRequest = new MoveUploadInfoFeedetailListRequest();
                moveUploadInfoFeedetailListRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
                // The registration line's serial is the pay order number plus "_0". Other lines
                // use random suffixes.
                moveUploadInfoFeedetailListRequest.setFeedetlSn(hsPreparePayDto.getPayOrderNo() + "_" + 0);
                moveUploadInfoFeedetailListRequest.setPsnNo(hsPreparePayDto.getPsnNo());
                moveUploadInfoFeedetailListRequest.setRxCircFlag("0");
                moveUploadInfoFeedetailListRequest.setDiseCodg("Z00.001");
                moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                moveUploadInfoFeedetailListRequest.setFeeOcurTime(DateUtils.getCurrentDate( "yyyy-MM-dd HH:mm:ss"));
                OutpatientTypeEntity outpatientTypeEntity = outpatientTypeMapper.queryOutpatientTypeByType(admission.getOutpatientType(), admission.getTenantId());
                moveUploadInfoFeedetailListRequest.setDetItemFeeSumamt(outpatientTypeEntity.getRegFee().toString());
                moveUploadInfoFeedetailListRequest.setCnt("1");
                moveUploadInfoFeedetailListRequest.setPric(outpatientTypeEntity.getRegFee().toString());
                moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                moveUploadInfoFeedetailListRequest.setAcordDeptName(sysDoctorIdVo.getDepartmentName());
                moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                moveUploadInfoFeedetailListRequest.setBilgDrName(sysDoctorIdVo.getUserName());
                moveUploadInfoFeedetailListRequest.setMedListCodg(outpatientTypeEntity.getRegItemHsCode());
                moveUploadInfoFeedetailListRequest.setMedinsListCodg(outpatientTypeEntity.getOutpatientType());
                moveUploadInfoFeedetailListRequest.setOrdersDrCode(sysDoctorIdVo.getHsCode());
                moveUploadInfoFeedetailListRequest.setOrdersDrName(sysDoctorIdVo.getUserName());
                moveUploadInfoFeedetailListRequest.setMedType("11");
                // The registration line has the fixed name 挂号费, an empty spec and approval flag
                // "0".
                moveUploadInfoFeedetailListRequest.setMedListName("挂号费");
                moveUploadInfoFeedetailListRequest.setMedListSpc("");
                moveUploadInfoFeedetailListRequest.setHospApprFlag("0");
                feedetailList.add(moveUploadInfoFeedetailListRequest);
            } else if (
                    OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                            OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                            OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(
                                    outOrder.getOrderType())
            ) {
                QueryWrapper<OutPrescriptionDrug> queryDrugWrapper = new QueryWrapper<>();
                queryDrugWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                queryDrugWrapper.eq("prescription_no", outOrder.getPrescriptionNo());
                List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryDrugWrapper);
                for (int i = 0; i < outPrescriptionDrugs.size(); i++) {
                    OutPrescriptionDrug drug = outPrescriptionDrugs.get(i);
                    MoveUploadInfoFeedetailListRequest moveUploadInfoFeedetailListRequest = new MoveUploadInfoFeedetailListRequest();
                    moveUploadInfoFeedetailListRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    moveUploadInfoFeedetailListRequest.setFeedetlSn(feedetl_sn);
                    moveUploadInfoFeedetailListRequest.setPsnNo(hsPreparePayDto.getPsnNo());
                    moveUploadInfoFeedetailListRequest.setDiseCodg(hsPreparePayDto.getDiseCodg());
                    moveUploadInfoFeedetailListRequest.setRxCircFlag("0");
                    moveUploadInfoFeedetailListRequest.setFeeOcurTime(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    moveUploadInfoFeedetailListRequest.setMedListCodg(drug.getMedicalInsuranceCode());
                    moveUploadInfoFeedetailListRequest.setMedinsListCodg(Objects.isNull(drug.getInternalCode()) ? drug.getDrugNo() : drug.getInternalCode());
                    // Drug lines carry the request's medType, so medType "14" applies to every
                    // drug line.
                    moveUploadInfoFeedetailListRequest.setMedType(hsPreparePayDto.getMedType());
                    //药品名称
                    moveUploadInfoFeedetailListRequest.setMedListName(drug.getDrugName());
                    //药品规格
                    moveUploadInfoFeedetailListRequest.setMedListSpc("");
                    //明细项目费用费用总总额
                    moveUploadInfoFeedetailListRequest.setDetItemFeeSumamt(drug.getTotalDrugAmount().toString());
                    moveUploadInfoFeedetailListRequest.setCnt(drug.getQuantity()+"");
                    moveUploadInfoFeedetailListRequest.setPric(drug.getDrugPriceAmount()+"");
                    //取药品的贯标码
                    SysDrugEntity sysDrugEntity = new SysDrugEntity();
                    sysDrugEntity.setId(drug.getDrugNo());
                    ResponseData<?> newSysDrugEntityResponseData = sysServiceFeign.newDrugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                    if(Objects.isNull(newSysDrugEntityResponseData)||newSysDrugEntityResponseData.isError())
                    {
                        // A null or error drug-status response stops the pre-settlement and names
                        // the drug.
                        return ResponseData.error("当前："+drug.getDrugName()+" 药品未启用");
                    }
                    ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                    if (!Objects.isNull(sysDrugEntityResponseData) && sysDrugEntityResponseData.isSuccess()) {
                        SysDrugEntity result = sysDrugEntityResponseData.getData();
                        BigDecimal packSpecification = new BigDecimal(result.getPackSpecification());
                        // As in hsPreparePayment, found drug details turn quantity into pack size
                        // times quantity and price into price divided by pack size at 6 decimals.
                        moveUploadInfoFeedetailListRequest.setCnt(packSpecification.multiply(drug.getQuantity())+"");
                        moveUploadInfoFeedetailListRequest.setMedListCodg(result.getMedicalInsuranceCode());
                        moveUploadInfoFeedetailListRequest.setPric((drug.getDrugPriceAmount().divide(packSpecification, 6, RoundingMode.HALF_UP))+"");
                    }
                    moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setAcordDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setBilgDrName(sysDoctorIdVo.getUserName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrCode(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrName(sysDoctorIdVo.getUserName());
                    // HS_SELF orders send approval flag "2", and other drug lines send the drug's
                    // audit flag.
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : drug.getMedicalInsuranceAuditFlag();
                    moveUploadInfoFeedetailListRequest.setHospApprFlag(insuranceAuditFlag);
                    feedetailList.add(moveUploadInfoFeedetailListRequest);
                }
            } else {
                //不是挂号收费，也不是处方的收费，需要查询诊疗单

                QueryWrapper<OutTreatmentDetails> queryWrapper = new QueryWrapper<>();
                // Non-drug, non-registration orders are read as treatment details by
                // out_treatment_id.
                queryWrapper.eq("out_treatment_id", outOrder.getPrescriptionNo());
                List<OutTreatmentDetails> outTreatmentDetailsList = outTreatmentDetailsMapper.selectList(queryWrapper);
                for (int i = 0; i < outTreatmentDetailsList.size(); i++) {
                    OutTreatmentDetails outTreatmentDetails = outTreatmentDetailsList.get(i);
                    MoveUploadInfoFeedetailListRequest moveUploadInfoFeedetailListRequest = new MoveUploadInfoFeedetailListRequest();
                    moveUploadInfoFeedetailListRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    moveUploadInfoFeedetailListRequest.setFeedetlSn(feedetl_sn);
                    moveUploadInfoFeedetailListRequest.setPsnNo(hsPreparePayDto.getPsnNo());
                    moveUploadInfoFeedetailListRequest.setDiseCodg(hsPreparePayDto.getDiseCodg());
                    moveUploadInfoFeedetailListRequest.setRxCircFlag("0");
                    moveUploadInfoFeedetailListRequest.setFeeOcurTime(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    moveUploadInfoFeedetailListRequest.setMedListCodg(outTreatmentDetails.getMedicalInsuranceCode());
                    moveUploadInfoFeedetailListRequest.setMedinsListCodg(
                            Objects.isNull(outTreatmentDetails.getTreatmentCode()) ? String.valueOf(outTreatmentDetails.getOutTreatmentId()) : outTreatmentDetails.getTreatmentCode()
                    );
                    moveUploadInfoFeedetailListRequest.setMedType(hsPreparePayDto.getMedType());
                    moveUploadInfoFeedetailListRequest.setMedListName(outTreatmentDetails.getTreatmentName());
                    moveUploadInfoFeedetailListRequest.setMedListSpc("");
                    //明细项目费用费用总总额
                    moveUploadInfoFeedetailListRequest.setDetItemFeeSumamt(outTreatmentDetails.getTotalAmount().toString());
                    moveUploadInfoFeedetailListRequest.setCnt(outTreatmentDetails.getQuantity().toString());
                    moveUploadInfoFeedetailListRequest.setPric(outTreatmentDetails.getUnitPriceAmount().toString());
                    moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setAcordDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setBilgDrName(sysDoctorIdVo.getUserName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrCode(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrName(sysDoctorIdVo.getUserName());
                    //医院审批标志：医保自费为2，其余为1
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : "1";
                    moveUploadInfoFeedetailListRequest.setHospApprFlag(insuranceAuditFlag);
                    feedetailList.add(moveUploadInfoFeedetailListRequest);
                }
            }
        }
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosisByOutpatientNo(hsPreparePayDto.getTenantId(), hsPreparePayDto.getOutpatientNo());
        for (int i = 0; i < outMedicalRecordDiagnoses.size(); i++) {
            OutMedicalRecordDiagnosis outMedicalRecordDiagnosis = outMedicalRecordDiagnoses.get(i);
            MoveUploadInfoDiseinfoListRequest moveUploadInfoDiseinfoListRequest = new MoveUploadInfoDiseinfoListRequest();
            moveUploadInfoDiseinfoListRequest.setDiagSrtNo(i + 2 + "");// 此处为了第一个为挂号费的诊断
            moveUploadInfoDiseinfoListRequest.setDiagType(Objects.equals(2, outMedicalRecordDiagnosis.getDiagnosticType()) ? "3" : "1");
            if (Objects.isNull(outMedicalRecordDiagnosis.getHsIcdCode())) {
                QueryWrapper<OutIcdItem> query = new QueryWrapper<>();
                query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                query.eq("icd_code", outMedicalRecordDiagnosis.getIcdCode());
                OutIcdItem outIcdItem = outIcdItemMapper.selectOne(query);
                moveUploadInfoDiseinfoListRequest.setDiagCode(outIcdItem.getMedicalCode());
                moveUploadInfoDiseinfoListRequest.setDiagName(outIcdItem.getMedicalName());
            } else {
                moveUploadInfoDiseinfoListRequest.setDiagCode(outMedicalRecordDiagnosis.getHsIcdCode());
                moveUploadInfoDiseinfoListRequest.setDiagName(outMedicalRecordDiagnosis.getHsDiagnosis());
            }
            moveUploadInfoDiseinfoListRequest.setDiagDept(sysDoctorIdVo.getDepartmentName());
            moveUploadInfoDiseinfoListRequest.setDiseDorName(sysDoctorIdVo.getUserName());
            moveUploadInfoDiseinfoListRequest.setDiagTime(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
            moveUploadInfoDiseinfoListRequest.setValiFlag("1");
            moveUploadInfoDiseinfoListRequest.setDiseDorNo(sysDoctorIdVo.getHsCode());
            diseinfo.add(moveUploadInfoDiseinfoListRequest);
        }
        // The account-use flag defaults to "1", and the region is the chosen insurance entry's.
        regMovePayInfoRequest.setAcctUsedFlag(Objects.isNull(hsPreparePayDto.getAcctUsedFlag()) ? "1" : hsPreparePayDto.getAcctUsedFlag());
        regMovePayInfoRequest.setInsuplc_admdvs(insuinfo1.getInsuplc_admdvs());
        regMovePayInfoRequest.setRegistrationRequest(registrationRequest);
        regMovePayInfoRequest.setMdtrtinfo(moveMdtrtinfo);
        regMovePayInfoRequest.setFeedetailList(feedetailList);
        regMovePayInfoRequest.setDiseinfoList(diseinfo);
        // The payment authorisation number is passed through from the caller.
        regMovePayInfoRequest.setPayAuthNo(hsPreparePayDto.getPayAuthNo());
        regMovePayInfoRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
        regMovePayInfoRequest.setPayOrderNo(hsPreparePayDto.getPayOrderNo());
        log.info("医保预结算入参{}", JSONObject.toJSONString(regMovePayInfoRequest));
        ResponseData<MoveCreateOrderResponse> responseData = hsServiceFeign.movePreparePayment(regMovePayInfoRequest);
        if (Objects.isNull(responseData) || responseData.isError()) {
            return ResponseData.error(responseData.getMsg());
        }
        // The response is tagged with the new pay order number so the caller can follow up with
        // payNotify or moveOrderInfo.
        responseData.getData().setPayOrderNo(orderCharge.getData().getPayOrderNo());
        log.info("医保预结算出参{}", JSONObject.toJSONString(responseData));
        return responseData;
    }


    @Override
    @Transactional
    public ResponseData<?> moveOrderInfo(MoveOrderInfoRequest moveOrderInfoRequest) {
        // Queries the remote order status and returns its data on success, or the remote response
        // as it is otherwise. Nothing local is changed.
        ResponseData<MoveOrderInfoResponse> responseData = hsServiceFeign.moveOrderInfo(moveOrderInfoRequest);
        log.info("移动端医保订单结算结果查询出参{}",responseData);
        if(!Objects.isNull(responseData)&&!responseData.isError()){
            return ResponseData.success(responseData.getData());
        }else{
            return responseData;
        }
    }


    @Override
    public ResponseData<?> payNotify(MoveOrderInfoRequest moveOrderInfoRequest) {
        // Applies a finished payment reported by the remote order query. Order status "6" is
        // required, a payment already completed returns success without changes, and otherwise the
        // row, orders, records, settlement rows and dispensing are written with a fixed operator.
        ResponseData<MoveOrderInfoResponse> responseData = hsServiceFeign.moveOrderInfo(moveOrderInfoRequest);
        log.info("移动端医保订单结算结果查询出参{}",responseData);
        if(!Objects.isNull(responseData)&&!responseData.isError()){
            MoveOrderInfoResponse response = responseData.getData();
            String ordStas = response.getOrdStas();
            // Any order status other than "6" is reported as a failed payment, and nothing local
            // is changed.
            if(!ordStas.equals("6")){
                return ResponseData.error("支付失败！");
            }
            String extData = response.getExtData();
            JSONObject extDataJson = JSON.parseObject(extData);
            // The lower-case setlinfo key feeds the payment row. The upper-case SETLINFO key, read
            // later, feeds the settlement row; fastjson keys are case-sensitive, so both must be
            // present.
            String setlinfo = extDataJson.getString("setlinfo");
            MoveSetlinfo moveSetlinfo = JSON.parseObject(setlinfo, MoveSetlinfo.class);
            QueryWrapper<OutOrderPayment> queryWrapper=new QueryWrapper<>();
            queryWrapper.eq("status",PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                    .eq("pay_order_no",moveOrderInfoRequest.getPayOrderNo());
            OutOrderPayment outOrderPayment=outOrderPaymentMapper.selectOne(queryWrapper);
            // A payment that is already completed makes repeated notifications return success
            // without writing again.
            if (outOrderPayment.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_COMPLETED.getValue())){
                return ResponseData.success("支付成功,支付状态已更新");
            }
            AdmissionEntity admission=admissionMapper.queryAdmissionByOutpatientNo(outOrderPayment.getOutpatientNo(),outOrderPayment.getTenantId());
            BaseResponse outpatientsettlement = BaseResponse.success(moveSetlinfo);
            outOrderPayment.setHsPayInfo(JSONObject.toJSONString(outpatientsettlement));
            // A cash part above zero keeps the requested method, and otherwise the row is marked
            // PAY_MEDICAL_INSURANCE.
            if(!Objects.isNull(moveOrderInfoRequest.getPaymentMethod())&&BigDecimal.ZERO.compareTo(moveSetlinfo.getPsnCashPay())<0){
                outOrderPayment.setPaymentMethod(moveOrderInfoRequest.getPaymentMethod());
                outOrderPayment.setPayChannel(PaymentMethodEnum.getEnum(moveOrderInfoRequest.getPaymentMethod()).getPayChannel());
            }else{
                outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getValue());
                outOrderPayment.setPayChannel(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getPayChannel());
            }
            HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
            outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            hsSettlementInfoEntity.setSettlmentStatus("1");
            outOrderPayment.setPaymentType(PaymentTypeEnum.ONLINE_PAYMENT.getValue());
            outOrderPayment.setPsnNo(moveSetlinfo.getPsnNo());
            outOrderPayment.setMdtrtId(moveSetlinfo.getMdtrtId());
            outOrderPayment.setSetlId(moveSetlinfo.getSetlId());
            outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(moveSetlinfo.getSetlTime()));
            outOrderPayment.setPayCost(moveSetlinfo.getAcctPay());
            outOrderPayment.setPubCost(moveSetlinfo.getFundPaySumamt());
            outOrderPayment.setOwnCost(moveSetlinfo.getPsnCashPay());
            outOrderPayment.setPaymentTransactionNo(moveSetlinfo.getSetlId());
            // The checker is a fixed id and name, because this path has no operator in the
            // request.
            outOrderPayment.setCheckerId(9001);
            outOrderPayment.setCheckerName("XHY");
            outOrderPayment.setInsuplcAdmdvs(admission.getInsuplcAdmdvs());
            outOrderPayment.setInsutype(moveSetlinfo.getInsutype());
            outOrderPaymentMapper.updateById(outOrderPayment);
            QueryWrapper<OutOrder> queryOrderWrapper =new QueryWrapper<>();
            queryOrderWrapper.eq("status",OutpatientDataStatusEnum.NORMAL.getValue())
                    .eq("pay_order_no",moveOrderInfoRequest.getPayOrderNo());
            List<OutOrder> outOrderList=outOrderMapper.selectList(queryOrderWrapper);
            List<OutOrderPaymentRecord> outOrderPaymentRecords=new ArrayList<>();
            for (OutOrder order : outOrderList) {
                order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
                // Each order's delivery status is taken from the request's deliverystationno and
                // copied into its record.
                order.setDeliveryStatus(moveOrderInfoRequest.getDeliverystationno());
                int num=outOrderMapper.updateById(order);
                if (num==0){
                    throw new RunDisplayException("变更订单信息失败");
                }
                String transactionNo= UUIDUtils.getTransactionNo();
                OutOrderPaymentRecord outOrderPaymentRecord= new OutOrderPaymentRecord();
                BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
                outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
                outOrderPaymentRecord.setOrderNo(order.getOrderNo());
                outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
                outOrderPaymentRecord.setAmount(order.getAmount());
                outOrderPaymentRecord.setTotalAmount(order.getAmount());
                outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount());
                outOrderPaymentRecord.setPaymentStatus(outOrderPayment.getPaymentStatus());
                outOrderPaymentRecord.setQuantity(1);
                outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT.getValue());
                outOrderPaymentRecord.setTransactionNumber(transactionNo);
                if(outOrderPaymentRecord.getId()==null){
                    List<OutOrderPaymentRecord> list= outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery().eq(OutOrderPaymentRecord::getTransactionNumber,transactionNo).eq(OutOrderPaymentRecord::getPaymentStatus,outOrderPayment.getPaymentStatus()).eq(OutOrderPaymentRecord::getOrderNo,order.getOrderNo()).eq(OutOrderPaymentRecord::getAmount,order.getAmount()).eq(OutOrderPaymentRecord::getOperationType,OperationTypeEnum.PAYMENT.getValue()));
                    if (list.size()>0){
                        Integer id =list.get(0).getId();
                        outOrderPaymentRecord.setId(id);
                    }
                }
                outOrderPaymentRecords.add(outOrderPaymentRecord);
            }
            // batchInsert must insert one record per order, or the update is aborted with an
            // exception.
            Integer recordSize=outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
            if(recordSize!=outOrderList.size()){
                throw new RunDisplayException("记录支付记录失败");
            }
            String SETLINFO = extDataJson.getString("SETLINFO");
            Setlinfo setlinfo1 = JSON.parseObject(SETLINFO, Setlinfo.class);
            BeanUtils.copyProperties(setlinfo1,hsSettlementInfoEntity);
            hsSettlementInfoEntity.setSetldetail(extDataJson.getString("setldetail"));
            // Tenant 1 is fixed for the settlement row and its detail rows.
            hsSettlementInfoEntity.setTenantId(1);
            hsSettlementInfoEntity.setInsuplc_admdvs(admission.getInsuplcAdmdvs());
            log.info("支付插入医保结算信息，{}", JSONObject.toJSONString(hsSettlementInfoEntity));
            outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
            JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());
            if (jsonArray != null && !jsonArray.isEmpty()) {
                List<OutHsSettlementInfoDetaiEntity> detailList = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    OutHsSettlementInfoDetaiEntity detail = new OutHsSettlementInfoDetaiEntity();
                    detail.setTenantId(hsSettlementInfoEntity.getTenantId());
                    detail.setSetlId(hsSettlementInfoEntity.getSetl_id());
                    detail.setFundPayType(jsonObject.getString("fund_pay_type"));
                    if (!StrUtil.isBlank(detail.getFundPayType())) {
                        SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                        sysDictValueDTO.setType("fund_pay_type");
                        sysDictValueDTO.setValue(detail.getFundPayType());
                        ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, hsSettlementInfoEntity.getTenantId() + "");
                        List<SysDictValueVo> data = pageResponseData.getData().getRecords();
                        detail.setFundPayTypeName(data != null && !data.isEmpty() ? data.get(0).getLabel() : "");
                    }
                    detail.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                    detail.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                    detail.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                    detailList.add(detail);
                }
                outHsSettlementInfoDetailMapper.insertList(detailList);
            }

            log.info("自动发药开始：{}", JSONObject.toJSONString(outOrderList));
            List<String> strings = outOrderMapper.dispenseMedicineByOrder(outOrderList);
            log.info("自动发药strings:{}", strings);
            // Each prescription returned for these orders is dispensed as tenant 1 with the fixed
            // operator. The results are only logged.
            for (String string:strings){
                OutPrescriptionDto dto=new OutPrescriptionDto();
                dto.setPrescriptionNo(string);
                dto.setTenantId(1);
                dto.setOperatorId(9001);
                dto.setOperatorName("XHY");
                log.info("自动发药dto:{}", JSON.toJSONString(dto));
                ResponseData<String> dispenseMedicineResponse=outPrescriptionService.dispenseMedicine(dto);
                log.info("自动发药返回：{}",JSON.toJSONString(dispenseMedicineResponse));
            }
            log.info("自动发药结束");
            return ResponseData.success();
        }else{
            return responseData;
        }
    }



    @Override
    public ResponseData<?> refundNotify(MoveOrderInfoRequest moveOrderInfoRequest) {
        // Applies a finished refund reported by the remote order query. Order status "7" is
        // required, a row already refunded returns success without changes, and otherwise stock is
        // returned and the row, orders, records and settlement rows are written.
        ResponseData<MoveOrderInfoResponse> responseData = hsServiceFeign.moveOrderInfo(moveOrderInfoRequest);
        log.info("移动端医保订单结算结果查询出参{}",responseData);
        if (Objects.isNull(responseData) || responseData.isError()) {
            return responseData;
        }
        MoveOrderInfoResponse response = responseData.getData();
        String ordStas = response.getOrdStas();
        // Any order status other than "7" is reported as a failed refund without local changes.
        if (!ordStas.equals("7")){
            return ResponseData.error("退款失败!");
        }
        String extData = response.getExtData();
        JSONObject extDataJson = JSON.parseObject(extData);
        String setlinfo = extDataJson.getString("setlinfo");
        MoveSetlinfo moveSetlinfo = JSON.parseObject(setlinfo, MoveSetlinfo.class);

        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no", moveOrderInfoRequest.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        // A payment already refunded makes repeated notifications return success without writing
        // again.
        if (outOrderPayment.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_REFUNDED.getValue())){
            return ResponseData.success("退款成功,支付状态已更新");
        }
        AdmissionEntity admission = admissionMapper.queryAdmissionByOutpatientNo(outOrderPayment.getOutpatientNo(), outOrderPayment.getTenantId());
        BaseResponse outpatientsettlement = BaseResponse.success(moveSetlinfo);
        //支付信息
        outOrderPayment.setHsPayInfo(JSONObject.toJSONString(outpatientsettlement));
        // The actual payment is overwritten with the refund settlement's total fee rather than
        // reduced by it.
        outOrderPayment.setActualPayment(moveSetlinfo.getMedfeeSumamt());
        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        hsSettlementInfoEntity.setSettlmentStatus("2");

        outOrderPayment.setPaymentType(PaymentTypeEnum.ONLINE_PAYMENT.getValue());
        outOrderPayment.setPsnNo(moveSetlinfo.getPsnNo());
        outOrderPayment.setMdtrtId(moveSetlinfo.getMdtrtId());
        outOrderPayment.setSetlId(moveSetlinfo.getSetlId());

        outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(moveSetlinfo.getSetlTime()));
        outOrderPayment.setPayCost(moveSetlinfo.getAcctPay());
        outOrderPayment.setPubCost(moveSetlinfo.getFundPaySumamt());
        outOrderPayment.setOwnCost(moveSetlinfo.getPsnCashPay());
        outOrderPayment.setPaymentTransactionNo(moveSetlinfo.getSetlId());
        // The checker comes from the request's operator, parsed as an integer.
        outOrderPayment.setCheckerId(Integer.valueOf(moveOrderInfoRequest.getOpter()));
        outOrderPayment.setCheckerName(moveOrderInfoRequest.getOpter_name());
        outOrderPayment.setInsuplcAdmdvs(admission.getInsuplcAdmdvs());
        outOrderPayment.setInsutype(moveSetlinfo.getInsutype());
        outOrderPaymentMapper.updateById(outOrderPayment);
        //订单类型 20/30/40 的订单需退还药品库存
        Boolean isDrug = false;
        List<OutOrder> presOrderList = new ArrayList<>();
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status",OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no",moveOrderInfoRequest.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        for (OutOrder outOrder : outOrderList) {
            if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(outOrder.getOrderType()) || OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(outOrder.getOrderType())||OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(outOrder.getOrderType())) {
                isDrug = true;
                presOrderList.add(outOrder);
            }
        }
        // Drug stock is returned after the payment row update but before the orders change. A
        // failed stock return ends the call with that message.
        if (isDrug) {
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(moveOrderInfoRequest.getTenantId(), presOrderList, moveOrderInfoRequest.getOpter_name(), new Integer(moveOrderInfoRequest.getOpter()));
            if (!drugResponseData.isSuccess()) {
                return drugResponseData;
            }
        }
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();
        for (OutOrder order : outOrderList) {
            //修改退款
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            // Each order's refund amount is its total. The record's negative actualPayment below
            // is derived from it.
            order.setRefundAmount(order.getTotalAmount());
            int num = outOrderMapper.updateById(order);

            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            //记录退款交易记录
            String transactionNo = UUIDUtils.getTransactionNo();
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(order.getRefundAmount().negate());
            // Records are written with status PAYMENT_REFUND_CONFIRMED, not PAYMENT_REFUNDED,
            // although the payment row itself is marked refunded.
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUND_CONFIRMED.getValue());
            //退药数量
            outOrderPaymentRecord.setQuantity(-1);

            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            if (outOrderPaymentRecord.getId() == null) {
                List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery()
                        .eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                        .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus())
                        .eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo())
                        .eq(OutOrderPaymentRecord::getAmount, order.getAmount())
                        .eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue()));
                if (list.size() > 0) {
                    Integer id = list.get(0).getId();
                    outOrderPaymentRecord.setId(id);
                }
            }

            outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        //结算结算信息
        String SETLINFO = moveOrderInfoRequest.getExpContent();
        Setlinfo setlinfo1 = JSON.parseObject(SETLINFO, Setlinfo.class);
        BeanUtils.copyProperties(setlinfo1, hsSettlementInfoEntity);
        hsSettlementInfoEntity.setSetldetail(extDataJson.getString("setldetail"));
        hsSettlementInfoEntity.setTenantId(1);
        // The refund settlement row gets refdSetlFlag 1 and tenant 1. The original charge row is
        // not updated on this path.
        hsSettlementInfoEntity.setRefdSetlFlag(1);
        hsSettlementInfoEntity.setInsuplc_admdvs(admission.getInsuplcAdmdvs());
        log.info("退款医保结算信息，{}", JSONObject.toJSONString(hsSettlementInfoEntity));
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());
        if (jsonArray != null && !jsonArray.isEmpty()) {
            List<OutHsSettlementInfoDetaiEntity> detailList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OutHsSettlementInfoDetaiEntity detail = new OutHsSettlementInfoDetaiEntity();
                detail.setTenantId(hsSettlementInfoEntity.getTenantId());
                detail.setSetlId(hsSettlementInfoEntity.getSetl_id());
                detail.setFundPayType(jsonObject.getString("fund_pay_type"));

                if (!StrUtil.isBlank(detail.getFundPayType())) {
                    SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                    sysDictValueDTO.setType("fund_pay_type");
                    sysDictValueDTO.setValue(detail.getFundPayType());
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO,hsSettlementInfoEntity.getTenantId()+"");
                    List<SysDictValueVo> data = pageResponseData.getData().getRecords();
                    detail.setFundPayTypeName(data != null && !data.isEmpty() ? data.get(0).getLabel() : "");
                }
                detail.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                detail.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                detail.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                detailList.add(detail);
            }
            outHsSettlementInfoDetailMapper.insertList(detailList);
        }
        return ResponseData.success();
    }

}
