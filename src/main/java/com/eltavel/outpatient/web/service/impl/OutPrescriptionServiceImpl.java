/*
 * Creates, edits, deletes, voids, archives, dispenses and withdraws outpatient prescriptions, and
 * answers the list, detail, print and statistics queries over them. Persistence goes through
 * MyBatis-Plus mappers and sibling services, while drug catalogue, stock, dictionary, doctor and
 * parameter data come from the system service Feign client. Saving runs obtainingDrugInformation
 * to price drugs and check stock, then buildPrescriptionParameter and rationalDrugUse to call the
 * rational drug use endpoint, then insertPrescription or updatePrescription, which also create
 * orders and move inventory. After state changes such as save, delete, void, archive, audit,
 * dispense and withdrawal, a JSON snapshot is sent asynchronously on a RocketMQ topic and an
 * operation record is appended.
 */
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
import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.netHospital.PatientInfoDto;
import com.eltavel.outpatient.api.dto.prescription.CheckObtainDrugDto;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.QueryWesternMedicinePrescriptionsVo;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Objects;
import org.springframework.util.CollectionUtils;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_AllergyHistoryDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.GenderEnum;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.enums.NarratorEnum;
import com.eltavel.outpatient.api.enums.RationalDrugUseEnum;
import com.eltavel.outpatient.api.enums.YesNoEnum;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientMedicalRecordsVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.AdviceVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.CheckInputVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DiagnosisesVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DoctorVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.PatientVo;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import cn.hutool.http.HttpUtil;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.util.HttpUtils;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DataInfo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DataListInfo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseResponse;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseVo;
import com.eltavel.outpatient.web.mvc.utils.RabbitMqUtils;
import java.math.RoundingMode;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.util.ObjectUtils;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.HsPrescriptionUploadDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionInfoVo;
import java.text.SimpleDateFormat;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.enums.OutMedicalDiagnosisTypeEnum;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDrugPharmacySimpleVo;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionHistoryVo;
import com.github.pagehelper.PageInfo;
import com.eltavel.outpatient.api.dto.SysMaterialInventoryOutPrescriptionSaveDto;
import com.eltavel.outpatient.api.dto.SysMaterialInventoryOutSaveDto;
import com.eltavel.outpatient.api.dto.prescription.QueryOutMedicationListDto;
import com.eltavel.outpatient.api.model.OutItemMaterialRelationEntity;
import com.eltavel.outpatient.api.model.SysMaterialInventoryOutEntity;
import com.eltavel.outpatient.api.util.HttpKit;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmResVo;
import com.eltavel.outpatient.api.vo.prescription.QueryMedicationVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutMedicationListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutpatientDispensedVo;
import com.github.pagehelper.PageHelper;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.DrugMainStatusEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryWesternMedicinePrescriptionDto;
import com.eltavel.outpatient.api.util.HyposensitizationUtil;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionPrintingDataVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionVo;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionRecordDto;
import org.springframework.scheduling.annotation.Async;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.eltavel.outpatient.api.enums.InsurancePrescriptionTypeEnum;
import com.eltavel.outpatient.api.model.OutPrintRecordEntity;
import com.eltavel.outpatient.api.model.OutPrintTimeRecordEntity;
import com.eltavel.outpatient.api.model.prescription.OutTisanePrescription;
import com.eltavel.outpatient.api.vo.SysParamVo;
import com.eltavel.outpatient.api.vo.prescription.MyPrescriptionVo;
import com.eltavel.outpatient.api.vo.prescription.PatientDrugByOutpatientVo;
import java.util.HashSet;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.sysModel.request.SysDrugPharmacySimpleDto;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmVo;
import com.eltavel.outpatient.api.vo.SysMaterialInventoryVo;
import com.eltavel.outpatient.api.model.prescription.OutTisaneUpdatePrescription;
import com.eltavel.outpatient.api.model.prescription.tisane.TisaneDrugEntity;
import com.eltavel.outpatient.api.model.prescription.tisane.TisaneEntity;
import com.eltavel.outpatient.api.model.prescription.tisane.TisanePrescriptionEntity;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import com.eltavel.outpatient.api.dto.medicalRecord.WisQueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.dto.netHospital.NetPrescriptionDto;
import com.eltavel.outpatient.api.dto.netHospital.PrescriptionsDTO;
import com.eltavel.outpatient.api.dto.netHospital.QueryDTO;
import com.eltavel.outpatient.api.dto.prescription.OnlinePrescriptionCheckDto;
import com.eltavel.outpatient.api.enums.PrescriptionAuditStatusEnum;
import com.eltavel.outpatient.api.vo.netHospital.DrugDetailsVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugPatientVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugStatisticsVo;
import com.eltavel.outpatient.api.vo.netHospital.KeyValueQueryVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsListVo;
import com.eltavel.outpatient.api.vo.prescription.WisPrescriptionHistoryVo;

/**
 * Spring service bean. Most collaborators arrive by field injection, but rocketMQProducer is final
 * and comes through the single constructor at the end of the class, so the bean cannot be built
 * without it. The methods keep no request state in fields: what they share lives in the database,
 * the remote services and the parameter objects. Several methods change those parameter objects in
 * place, notably savePrescription, buildSubmitParameter and the print detail queries, so callers
 * should not reuse a dto after passing it in.
 */
@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {


    public static final int ZERO = 0;


    /**
     * Logger used only inside the RocketMQ send callbacks; every other log call in the class goes
     * through log further down, so the two kinds of output may appear under different logger
     * names.
     */
    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);


    /**
     * Topic for patient payment snapshots. dispenseMedicine and withdrawalOfMedication send to a
     * string literal with the same text rather than to this constant, so renaming the topic means
     * changing both places.
     */
    private static final String patientPaymentTopic = "rocketMQ-out-patientPaymentTopic";


    /**
     * Topic for prescription detail snapshots, sent with tag TAG5. voidPrescriptionByDate uses
     * this constant; insertPrescription, updatePrescription, deletePrescriptionsByNo,
     * deleteRationDrugUse, prescriptionArchiving and queryPrescriptionTisaneReview repeat the same
     * text as a literal.
     */
    private static final String prescriptionDetailTopic = "rocketMQ-out-prescriptionDetailTopic";

    /**
     * Producer behind every asynchronous message the class sends; assigned once in the
     * constructor. Each send passes a timeout of 5000, a further argument of 1 and a key from
     * UUIDUtils.getRandom(15, true), and registers callbacks that only log.
     */
    private  final RocketMQProducer rocketMQProducer;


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


    /**
     * Endpoint of the rational drug use service; rationalDrugUse posts the JSON built by
     * buildPrescriptionParameter here for both the CHECK and the SUBMIT tag.
     */
    @Value("${remote.rationalDrugUseUrl}")
    private String rationalDrugUseUrl;


    /**
     * Target of the decoction prescription push; pushPrescription sends to it through send, as a
     * form field named jsondhy.
     */
    @Value("${dh.push.prescription}")
    private String pushUrl;


    /**
     * Switch read by savePrescription: only when it is true is each successfully submitted
     * prescription also posted to RabbitMQ for the timeout-and-unpaid handling.
     */
    @Value("${remote.invokeFlag}")
    private boolean invokeFlag;


    /**
     * Address that pushWeChatMessage posts the outpatient payment notice to.
     */
    @Value("${remote.wechatPushUrl}")
    private String wechatPushUrl;


    /**
     * Endpoint that queryMedicationDetails asks, for rows of source "2", for their orderType,
     * which becomes the row's recipeType.
     */
    @Value("${remote.onlinePresUrl}")
    private String onlinePresUrl;


    /**
     * Supplies the current user's id and name; the face sheet and print queries use the id as the
     * key into the face_print_like parameter, and queryPrescriptionTisaneReview writes id and name
     * into the reviewer fields.
     */
    @Autowired
    private CommonRequest commonRequest;


    /**
     * Used only by dispenseMedicine, to report dispensing of online-source prescriptions before
     * any local state changes.
     */
    @Autowired
    private HisManage hisManage;



    /**
     * Main logger of the class, named after this class.
     */
    private static Logger log = LoggerFactory. getLogger(OutPrescriptionServiceImpl.class);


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
        // Nothing happens when no drug rows match the void criteria; selectVoidPrescList alone
        // decides from the dto which rows match, and this method acts on that choice.
        if (!voidPrescDrugList.isEmpty()) {
            // Drug rows are grouped by prescription number so each voided prescription later finds
            // its own drugs; the first row of each group supplies the order id and the pharmacy id
            // used below.
            Map<String, List<OutPrescriptionDrug>> voidPrescDrugMap = voidPrescDrugList.stream().collect(Collectors.groupingBy(OutPrescriptionDrug::getPrescriptionNo));
            // Distinct numbers keep the IN clause short: a prescription with five matching drug
            // rows contributes its number once.
            List<String> prescNos = voidPrescDrugList.stream().map(OutPrescriptionDrug::getPrescriptionNo).distinct().collect(Collectors.toList());
            //查询对应处方
            LambdaQueryWrapper<OutPrescription> outPrescQuery = Wrappers.<OutPrescription>lambdaQuery();
            // The tenant condition is added only when the dto carries a tenant id; with a null
            // tenant the query spans all tenants.
            outPrescQuery.eq(dto.getTenantId() != null, OutPrescription::getTenantId, dto.getTenantId());
            // Of the matched numbers, only prescriptions of NORMAL classify type in normal or
            // filed status are voided; others are left untouched even though their drug rows
            // matched.
            outPrescQuery.in(OutPrescription::getPrescriptionNo, prescNos);
            //常规处方
            outPrescQuery.eq(OutPrescription::getPrescriptionClassifyType, PrescriptionClassifyTypeEnum.NORMAL.getValue());
            //状态为正常或登记的处方
            outPrescQuery.and((i) -> i.eq(OutPrescription::getPrescriptionStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue()).or().eq(OutPrescription::getPrescriptionStatus, PrescriptionStatusEnum.STATUS_FILE.getValue()));
            // If none of the matched prescriptions qualify, the method ends without any write.
            List<OutPrescription> outPrescList = outPrescriptionMapper.selectList(outPrescQuery);
            if (!outPrescList.isEmpty()) {
                // Admissions are loaded in one query and indexed by outpatient number, because
                // deleteRationDrugUse needs each prescription's admission at the end of the loop.
                List<String> outpatientNos = outPrescList.stream().map(OutPrescription::getOutpatientNo).distinct().collect(Collectors.toList());
                LambdaQueryWrapper<AdmissionEntity> admissionQuery = Wrappers.<AdmissionEntity>lambdaQuery();
                admissionQuery.eq(dto.getTenantId() != null, AdmissionEntity::getTenantId, dto.getTenantId());
                admissionQuery.in(AdmissionEntity::getOutpatientNo, outpatientNos);
                List<AdmissionEntity> admissionList = admissionMapper.selectList(admissionQuery);
                // Collectors.toMap throws IllegalStateException if two admissions share an
                // outpatient number, which aborts the whole void run before any prescription is
                // touched.
                Map<String, AdmissionEntity> admissionMap = admissionList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));
                for (OutPrescription outPresc : outPrescList) {
                    // Every prescription in outPrescList came from prescNos, so its group exists
                    // in the map and holds at least one drug row for get(0).
                    List<OutPrescriptionDrug> outPrescriptionDrugs = voidPrescDrugMap.get(outPresc.getPrescriptionNo());
                    //修改订单状态
                    OutOrder outOrder = new OutOrder();
                    // A fresh order object carrying only the first drug row's order id and the
                    // expired status goes to updateById, so under the MyBatis-Plus default of
                    // skipping null fields no other order column is written.
                    outOrder.setId(outPrescriptionDrugs.get(0).getOutOrderId());
                    outOrder.setStatus(PaymentRecordsStatusEnum.STATUS_EXPIRED.getValue());
                    outOrderMapper.updateById(outOrder);
                    //修改处方状态为已作废
                    OutPrescription updatePresc = new OutPrescription();
                    updatePresc.setId(outPresc.getId());
                    // Only status and updater are written; the updater id 1 matches the operator
                    // id recorded in the operation record further down.
                    updatePresc.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_VOID.getValue());
                    //作废人ID
                    updatePresc.setUpdateId(1);
                    outPrescriptionMapper.updateById(updatePresc);
                    //组装处方详情消息
                    List<PatientEntity> list = new ArrayList<>();
                    PatientEntity patient = new PatientEntity();
                    // The row is re-read after the update so the message carries all columns;
                    // status and updater are then set again on the copy so the snapshot shows the
                    // voided state.
                    OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getId, updatePresc.getId()));
                    outPrescription.setId(outPresc.getId());
                    outPrescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_VOID.getValue());
                    //作废人ID
                    outPrescription.setUpdateId(1);
                    patient.setId(outPrescription.getPatientId());
                    List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
                    WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
                    // Spring BeanUtils copies properties with matching names and types from the
                    // entity into the view object; the display name fields set below have no
                    // counterpart on the entity and are filled by hand.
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
                    // Enum lookups turn the numeric classify type and prescription type into
                    // display names; the switch blocks that follow do the same for flags whose
                    // values are 1 and 2, leaving the name unset for null or any other value.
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

                    // The drug rows from the grouped map are copied into view objects, so the
                    // snapshot shows those rows as selectVoidPrescList returned them, not a fresh
                    // read.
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
                            // Each non-blank dosage form, default usage and pack specification
                            // costs one remote dictionary call, keyed by dictionary type and value
                            // with the tenant id sent as a string; four drugs with all three
                            // fields make twelve calls.
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictDto, outPrescription.getTenantId() + "");
                            // Only the first matching dictionary record's label is used; with no
                            // record the name stays unset, and a null label becomes an empty
                            // string.
                            if (pageResponseData.getData().getRecords().size() > 0) {
                                String label = pageResponseData.getData().getRecords().get(0).getLabel();
                                westernMedicineDrugsVo.setDosageFormName(label != null ? label : "");
                            }
                        }
                        //默认用法
                        if (StringUtil.isNotBlank(defaultUsage)) {
                            SysDictValueDTO dictDto = new SysDictValueDTO();
                            dictDto.setType("usage_unit");
                            dictDto.setValue(defaultUsage);
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictDto, outPrescription.getTenantId() + "");
                            if (pageResponseData.getData().getRecords().size() > 0) {
                                String label = pageResponseData.getData().getRecords().get(0).getLabel();
                                westernMedicineDrugsVo.setDefaultUsageName(label != null ? label : "");
                            }
                        }
                        //包装规格名称
                        if (StringUtil.isNotBlank(packSpecification)) {
                            SysDictValueDTO dictDto = new SysDictValueDTO();
                            dictDto.setType("we_pack_units");
                            dictDto.setValue(packSpecification);
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictDto, outPrescription.getTenantId() + "");
                            if (pageResponseData.getData().getRecords().size() > 0) {
                                String label = pageResponseData.getData().getRecords().get(0).getLabel();
                                westernMedicineDrugsVo.setPackSpecificationName(label != null ? label : "");
                            }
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
                    // The send is asynchronous and its callbacks only log, so a failed delivery
                    // neither throws here nor rolls back the void.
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
                    // Just before this, the pharmacy outbound entry for the prescription's
                    // inventory number is set to status "3". The operation record is then inserted
                    // directly through the mapper with operator and inspector id 1, not through
                    // insertOutPrescriptionRecord.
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
                    // The rational drug use withdrawal runs last for each prescription.
                    // deleteRationDrugUse catches its own exceptions, so a failure there neither
                    // stops the loop nor rolls back the void; a missing admission is passed on as
                    // null.
                    deleteRationDrugUse(outPresc, outPrescriptionDrugs, admission);
                }
            }
        }
    }


    /**
     * Lists one outpatient visit's prescriptions with order payment and delivery status plus grand
     * totals. Each NORMAL prescription must have an order of one of the three drug order types;
     * one without an order makes the whole query return an error response. Delivery status
     * filtering happens after the statuses are attached.
     */
    @Override
    public ResponseData<QueryWesternMedicinePrescriptionsVo> queryPrescriptions(
        OutpatientInfomationDto outpatientInfomationDto) {

        QueryWesternMedicinePrescriptionsVo query = new QueryWesternMedicinePrescriptionsVo();
        // The mapper receives only tenant, outpatient number and prescription type; its six
        // remaining filters are passed as null.
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper
            .queryWesternMedicinePrescriptions(outpatientInfomationDto.getTenantId(), outpatientInfomationDto.getOutpatientNo(),
                outpatientInfomationDto.getPrescriptionType(), null, null, null, null, null, null);
        // With no prescriptions the response carries an empty result object whose totals and list
        // are not set.
        if (CollectionUtils.isEmpty(prescriptionsVos)) {
            return ResponseData.success(query);
        }

        List<String> prescriptionNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getPrescriptionNo)
            .collect(Collectors.toList());
        List<String> orderType = new ArrayList<>();
        orderType.add(OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue());
        // Orders for all prescription numbers come in one call, limited to the western medicine,
        // traditional and patent drug order types.
        List<OutOrder> orderListByPrescriptionNos = this.outOrderService.getOrderListByPrescriptionNos(orderType, prescriptionNos);
        // Indexed by prescription number; toMap throws IllegalStateException if two returned
        // orders share a prescription number.
        Map<String, OutOrder> orderListByPrescription = orderListByPrescriptionNos.stream()
            .collect(Collectors.toMap(OutOrder::getPrescriptionNo, Function.identity()));

        for (WesternMedicinePrescriptionsVo prescriptions : prescriptionsVos) {
            OutOrder order = orderListByPrescription.get(prescriptions.getPrescriptionNo());
            // Classify types other than NORMAL may have no order; they keep null payment and
            // delivery status.
            if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescriptions.getPrescriptionClassifyType())
                && Objects.isNull(order)) {
                return ResponseData.error("处方订单查询异常！");
            }
            // The taboo fields are stored as JSON array text; they are parsed into lists and the
            // raw text is cleared so the response carries only the list form.
            prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
            prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
            prescriptions.setMedicationTaboo(null);
            prescriptions.setMedicationTabooCode(null);
            prescriptions.setPaymentStatus(Objects.nonNull(order) ? order.getPaymentStatus() : null);
            prescriptions.setDeliveryStatus(Objects.nonNull(order) ? order.getDeliveryStatus() : null);
        }

        // A prescription without an order has a null delivery status and passes this filter only
        // if the requested list contains null.
        if (!CollectionUtils.isEmpty(outpatientInfomationDto.getDeliveryStatus())) {
            prescriptionsVos = prescriptionsVos
                .stream().filter(prescriptions -> outpatientInfomationDto
                    .getDeliveryStatus().contains(prescriptions.getDeliveryStatus())).collect(Collectors.toList());
        }

        for (WesternMedicinePrescriptionsVo vo : prescriptionsVos) {
            // Prescriptions with neither payment nor delivery status are the ones without an
            // order; their prescription, drug and line amounts are set to zero so they show no
            // charge.
            if (vo.getPaymentStatus() == null && vo.getDeliveryStatus() == null) {
                vo.setTotalPrescriptionAmount(BigDecimal.ZERO);
                vo.setTotalDrugsAmount(BigDecimal.ZERO);
                for (WesternMedicineDrugsVo drugsVo : vo.getDrugList()) {
                    drugsVo.setTotalDrugAmount(BigDecimal.ZERO);
                    drugsVo.setDrugPriceAmount(BigDecimal.ZERO);
                }
            }

        }

        // The grand totals leave out prescriptions without an order and those whose payment or
        // delivery status equals 30. Example: a prescription of 50 with statuses 20 and 10, one of
        // 40 with payment status 30 and one without an order give a total of 50.
        BigDecimal totalPrescription = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalPrescriptionAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDrugs = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalDrugsAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The decoction total covers every listed prescription with no status filter, unlike the
        // two totals above.
        BigDecimal totalDecoction = prescriptionsVos
            .stream()
            .map(WesternMedicinePrescriptionsVo::getTotalDecoctionAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        query.setTotalPrescriptionAmount(totalPrescription);
        query.setTotalDrugsAmount(totalDrugs);
        query.setTotalDecoctionAmount(totalDecoction);
        query.setPrescriptionList(prescriptionsVos);
        return ResponseData.success(query);
    }


    /**
     * Same flow as queryPrescriptions, but the prescriptions come from
     * queryWisWesternMedicinePrescriptions for one patient across all visits, with payment status
     * and time range passed as null.
     */
    @Override
    public ResponseData<QueryPrescriptionsVo> queryPrescriptionsByPatientId(PatientInfoDto patientInfoDto) {
        QueryWesternMedicinePrescriptionsVo query = new QueryWesternMedicinePrescriptionsVo();
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper
            .queryWisWesternMedicinePrescriptions(patientInfoDto.getTenantId(), patientInfoDto.getPatientId(), null, null, null);
        if (CollectionUtils.isEmpty(prescriptionsVos)) {
            return ResponseData.success(query);
        }

        List<String> prescriptionNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getPrescriptionNo)
            .collect(Collectors.toList());
        List<String> orderType = new ArrayList<>();
        orderType.add(OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue());
        List<OutOrder> orderListByPrescriptionNos = this.outOrderService.getOrderListByPrescriptionNos(orderType, prescriptionNos);
        Map<String, OutOrder> orderListByPrescription = orderListByPrescriptionNos.stream()
            .collect(Collectors.toMap(OutOrder::getPrescriptionNo, Function.identity()));

        for (WesternMedicinePrescriptionsVo prescriptions : prescriptionsVos) {
            OutOrder order = orderListByPrescription.get(prescriptions.getPrescriptionNo());
            if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescriptions.getPrescriptionClassifyType())
                && Objects.isNull(order)) {
                return ResponseData.error("处方订单查询异常！");
            }
            prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
            prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
            prescriptions.setMedicationTaboo(null);
            prescriptions.setMedicationTabooCode(null);
            prescriptions.setPaymentStatus(Objects.nonNull(order) ? order.getPaymentStatus() : null);
            prescriptions.setDeliveryStatus(Objects.nonNull(order) ? order.getDeliveryStatus() : null);
        }

        // Delivery status filtering comes from the patient dto and, as above, runs after payment
        // and delivery statuses are attached.
        if (!CollectionUtils.isEmpty(patientInfoDto.getDeliveryStatus())) {
            prescriptionsVos = prescriptionsVos
                .stream().filter(prescriptions -> patientInfoDto
                    .getDeliveryStatus().contains(prescriptions.getDeliveryStatus())).collect(Collectors.toList());
        }

        for (WesternMedicinePrescriptionsVo vo : prescriptionsVos) {
            if (vo.getPaymentStatus() == null && vo.getDeliveryStatus() == null) {
                vo.setTotalPrescriptionAmount(BigDecimal.ZERO);
                vo.setTotalDrugsAmount(BigDecimal.ZERO);
                for (WesternMedicineDrugsVo drugsVo : vo.getDrugList()) {
                    drugsVo.setTotalDrugAmount(BigDecimal.ZERO);
                    drugsVo.setDrugPriceAmount(BigDecimal.ZERO);
                }
            }

        }

        // Totals follow the same exclusion rules as queryPrescriptions: no order, or either status
        // equal to 30, keeps a prescription out of the prescription and drug totals.
        BigDecimal totalPrescription = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalPrescriptionAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDrugs = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalDrugsAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDecoction = prescriptionsVos
            .stream()
            .map(WesternMedicinePrescriptionsVo::getTotalDecoctionAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        query.setTotalPrescriptionAmount(totalPrescription);
        query.setTotalDrugsAmount(totalDrugs);
        query.setTotalDecoctionAmount(totalDecoction);
        query.setPrescriptionList(prescriptionsVos);
        return ResponseData.success(query);
    }


    @Override
    public ResponseData checkObtainDrug(CheckObtainDrugDto param) {
        // Refuses a repeat purchase when the patient already has a paid prescription containing
        // the same drug whose course still has ten or more days to run.
        LambdaQueryWrapper<OutPrescription> outPrescriptionLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outPrescriptionLambdaQueryWrapper.eq(OutPrescription::getPatientId, param.getPatientId());
        // Only prescriptions whose status is 1 or 99 are considered, and the query matches on
        // patient id alone without a tenant condition.
        List<Integer> statusList = Arrays.asList(1,99);
        outPrescriptionLambdaQueryWrapper.in(OutPrescription::getPrescriptionStatus,statusList);
        List<OutPrescription> outPrescriptions = outPrescriptionMapper.selectList(outPrescriptionLambdaQueryWrapper);
        // No candidate prescriptions means nothing can conflict, so the check passes.
        if (outPrescriptions.isEmpty()) {
            return ResponseData.success();
        }
        List<String> prescNoList = outPrescriptions.stream().map(OutPrescription::getPrescriptionNo).collect(Collectors.toList());
        // Only orders in normal status with completed payment count as purchases; unpaid or voided
        // orders never block.
        LambdaQueryWrapper<OutOrder> outOrderLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outOrderLambdaQueryWrapper.in(OutOrder::getPrescriptionNo,prescNoList);
        outOrderLambdaQueryWrapper.eq(OutOrder::getStatus,OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderLambdaQueryWrapper.eq(OutOrder::getPaymentStatus,PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        List<OutOrder> outOrders = outOrderMapper.selectList(outOrderLambdaQueryWrapper);
        if (outOrders.isEmpty()) {
            return ResponseData.success();
        }
        // Only prescriptions that have such an order go on to the drug lookup.
        List<String> orderPrescNoList = outOrders.stream().map(OutOrder::getPrescriptionNo).collect(Collectors.toList());
        LambdaQueryWrapper<OutPrescriptionDrug> outPrescriptionDrugLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outPrescriptionDrugLambdaQueryWrapper.in(OutPrescriptionDrug::getPrescriptionNo, orderPrescNoList);
        outPrescriptionDrugLambdaQueryWrapper.eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
        // Drug rows must themselves be in normal status; deleted lines of a paid prescription are
        // ignored.
        List<OutPrescriptionDrug> outPrescriptionDrugList = outPrescriptionDrugMapper.selectList(outPrescriptionDrugLambdaQueryWrapper);
        List<String> drugIdList = Arrays.asList(String.valueOf(param.getDrugId()));
        // The requested drug's catalogue entry supplies its insurance name and code, which the
        // comparison uses instead of the drug id.
        ResponseData sysDrugEntityResponseData = sysServiceFeign.sysDrugInternalCodes(drugIdList,param.getTenantId());
        // A null or unsuccessful catalogue reply falls through to the final error response.
        if(!Objects.isNull(sysDrugEntityResponseData) && sysDrugEntityResponseData.isSuccess()){
            //获取药品名称和医保药品编码
            List<SysDrugEntity> sysDrugEntityList = JSON.parseArray(JSON.toJSONString(sysDrugEntityResponseData.getData()),SysDrugEntity.class);
            if (sysDrugEntityList.isEmpty()) {
                return ResponseData.error("查询药品信息失败！");
            }
            // Only the first returned entity is compared, since the request asked for one id.
            SysDrugEntity sysDrug = sysDrugEntityList.get(0);
            // A bought drug matches when either its insurance name or its insurance code equals
            // the requested drug's.
            for (OutPrescriptionDrug outPrescriptionDrug : outPrescriptionDrugList) {
                //同一药品的用药截止日期距今仍有10天及以上时禁止重复购药
                if(sysDrug.getMedicalInsuranceName().equals(outPrescriptionDrug.getMedicalInsuranceName()) || sysDrug.getMedicalInsuranceCode().equals(outPrescriptionDrug.getMedicalInsuranceCode())){
                    // The course ends at the drug row's update time plus its medication days.
                    // Example: updated on day 0 with 30 days, it ends on day 30; checked on day 14
                    // the difference is 16, so the purchase is refused, while on day 21 it is 9
                    // and allowed.
                    Date useEndDay = DateUtils.addDays(outPrescriptionDrug.getUpdateTime(),outPrescriptionDrug.getMedicationDays());
                    LocalDate localDate1 = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    LocalDate localDate2 = useEndDay.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    // Both ends are converted to local dates in the system zone first, so the time
                    // of day does not change the day count.
                    long daysBetween = ChronoUnit.DAYS.between(localDate1, localDate2);
                    if(daysBetween >= 10){
                        return ResponseData.error("患者在"+DateUtils.dateToSimpleString(outPrescriptionDrug.getUpdateTime())+"购买了"+sysDrug.getDrugsName()+",用药天数" + outPrescriptionDrug.getMedicationDays()+",请勿重复购药");
                    }
                }
            }
            // No matching drug within the window, so the purchase is allowed.
            return ResponseData.success();
        }
        return ResponseData.error("查询药品信息失败！");
    }




    /**
     * 根据入参构建门诊合理用药需要的处方信息
     * @param parameter 保存处方以药品参数
     */
    @Override
    public ResponseData<String> buildPrescriptionParameter(SavePrescriptionDto parameter,AdmissionEntity admissionEntity) {

        // Builds, without sending it, the JSON request for the rational drug use service from the
        // save dto and the admission: doctor, patient, diagnosis and one advice per drug. Doctor,
        // patient and medical record failures come back as error responses, while a failed dosage
        // form dictionary throws RunDisplayException. savePrescription, checkPrescription and
        // deleteRationDrugUse all rely on it.
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(admissionEntity.getDoctorId());
        // The doctor looked up is the admission's doctor, not the prescribing doctor on the dto.
        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        // 查询医生信息
        if (Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
        DoctorVo doctorVo = new DoctorVo();
        doctorVo.setPOSITION(sysDoctorIdVo.getDoctorTitle());
        doctorVo.setNAME(sysDoctorIdVo.getUserName());
        // USER_ID is the operator id from the dto, not the doctor id, and every advice copies it.
        doctorVo.setUSER_ID(parameter.getOperatorId()+"");
        doctorVo.setDEPT_CODE(sysDoctorIdVo.getDepartmentId());
        doctorVo.setDEPT_NAME(sysDoctorIdVo.getDepartmentName());

        // 查询患者基本信息
        ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById(admissionEntity.getPatientId());
        // A failed patient lookup returns an error before the medical record is read.
        if (Objects.isNull(patientEntityResponseData) || !patientEntityResponseData.isSuccess()) {
            return ResponseData.error("查询患者信息失败{}", JSONObject.toJSONString(patientEntityResponseData));
        }

        // 查询病历诊断信息
        OutpatientInfomationDto outpatientInfomationDto = new OutpatientInfomationDto();
        outpatientInfomationDto.setOutpatientNo(admissionEntity.getOutpatientNo());
        outpatientInfomationDto.setTenantId(parameter.getTenantId());
        // Initialized so the variable is assigned even if the call throws; an exception from the
        // medical record query is caught and returned as an error response.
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
        // A prescription cannot be checked before the visit has a medical record; a null record id
        // returns the error asking for a medical record first.
        if(Objects.isNull(medicalRecordsVo.getOutMedicalRecordId())){
            return ResponseData.error("请先开病历，再添加处方信息");
        }

        PatientEntity patientEntity = patientEntityResponseData.getData();
        List<Out_AllergyHistoryDto> allergyHistory = medicalRecordsVo.getAllergyHistory();
        String allergyHistoryStr = "";
        // Allergy project names are de-duplicated and joined with commas, so Penicillin,
        // Penicillin, Aspirin becomes "Penicillin,Aspirin"; with no allergies the field stays an
        // empty string.
        if(!CollectionUtils.isEmpty(allergyHistory)){
            allergyHistoryStr = allergyHistory.stream().map(Out_AllergyHistoryDto::getProjectName)
                    .distinct()
                    .collect(Collectors.joining(","));
        }

        PatientVo patientVo = new PatientVo();
        patientVo.setNAME(patientEntity.getName());
        patientVo.setID(patientEntity.getId()+"");
        // The sex value is parsed as an integer and mapped through GenderEnum to its description.
        patientVo.setGENDER(GenderEnum.getEnum(Integer.valueOf(patientEntity.getSex())).getDesc());
        // Dashes are removed from the birthday, so 1990-05-01 is sent as 19900501.
        patientVo.setBIRTH(patientEntity.getBirthday().replace("-", ""));
        patientVo.setHEIGHT(medicalRecordsVo.getHeight());
        // Weight is sent as text, empty when the record has none.
        patientVo.setWEIGHT(Objects.isNull(medicalRecordsVo.getWeight())? "":medicalRecordsVo.getWeight()+"");
        patientVo.setALERGY_DRUGS(allergyHistoryStr);
        patientVo.setPATIENT_PRES_ID(parameter.getPrescriptionNo());
        // Under the CHECK tag with no prescription number yet, the outpatient number is sent as
        // PATIENT_PRES_ID; otherwise the dto's number is used as it is.
        if(RationalDrugUseEnum.CHECK.getValue().equals(parameter.getTag()) && StringUtils.isEmpty(parameter.getPrescriptionNo())){
            patientVo.setPATIENT_PRES_ID(admissionEntity.getOutpatientNo());
        }
        // Identity type starts empty and is set from NarratorEnum only when the record names a
        // narrator.
        patientVo.setIDENTITY_TYPE("");
        if(Objects.nonNull(medicalRecordsVo.getNarrator())){
            patientVo.setIDENTITY_TYPE(NarratorEnum.getEnum(medicalRecordsVo.getNarrator()).getDesc());
        }
        // Fee type starts as the self-pay text; a non-empty admission medical type is parsed as an
        // integer and mapped through MedicalInsuranceTypeEnum.
        patientVo.setFEE_TYPE("自费");
        if(StringUtils.isNotEmpty(admissionEntity.getMedicalType())){
            patientVo.setFEE_TYPE(MedicalInsuranceTypeEnum.getEnum(new Integer(admissionEntity.getMedicalType())).getDesc());
        }
        patientVo.setDRUG_HISTORY(medicalRecordsVo.getPresentMedicalHistory());
        patientVo.setVISIT_ID(admissionEntity.getOutpatientNo());

        DiagnosisesVo diagnosisesVo = new DiagnosisesVo();
        // All diagnosis values of the medical record go into the single diagnosis field.
        diagnosisesVo.setDIAGNOSISES(medicalRecordsVo.getAllDiagnosisValue());

        List<SavePrescriptionDrugsDto> drugList = parameter.getDrugList();
        /** 构建医嘱*/
        List<AdviceVo> adviceVos = new ArrayList<>(drugList.size());
        // Dosage form labels for the tenant are loaded once, so each advice below finds its label
        // in a local map instead of calling the dictionary per drug.
        Map<String, SysDictValueVo> sysDrugDoseFormMap = new HashMap<>();
        SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
        sysDictValueDTO.setType("we_dosage_form");
        sysDictValueDTO.setCurrent(1);
        // Page 1 with size -1 is the same request shape obtainingDrugInformation uses to load the
        // whole frequency dictionary.
        sysDictValueDTO.setSize(-1);
        ResponseData<Page<SysDictValueVo>> sysDictValueVoResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, String.valueOf(parameter.getTenantId()));
        // Unlike the other lookups in this method, a failed or empty dosage form dictionary throws
        // RunDisplayException instead of returning an error response.
        if (Objects.isNull(sysDictValueVoResponseData) || !sysDictValueVoResponseData.isSuccess()) {
            log.error("剂型查询返回异常，查询:{},返回:{}",JSON.toJSONString(sysDictValueDTO),JSON.toJSONString(sysDictValueVoResponseData));
            throw new RunDisplayException("药品剂型信息查询异常！");
        }
        List<SysDictValueVo> dictValueVoList =  sysDictValueVoResponseData.getData().getRecords();
        if (CollectionUtils.isEmpty(dictValueVoList)) {
            log.error("剂型查询信息返回异常，查询:{},返回:{}",JSON.toJSONString(sysDictValueDTO),JSON.toJSONString(dictValueVoList));
            throw new RunDisplayException("药品剂型信息查询缺失！");
        }
        // Keyed by dictionary value; toMap throws IllegalStateException if two entries share a
        // value.
        sysDrugDoseFormMap = dictValueVoList.stream().collect(Collectors.toMap(SysDictValueVo::getValue, Function.identity()));
        AdviceVo adviceVo;
        SavePrescriptionDrugsDto savePrescriptionDrugsDto;
        // i is the 1-based advice number and advances together with j, so the third drug gets
        // ORDER_NO and ORDER_SUB_NO "3".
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
            // For every prescription type other than western medicine, frequency, administration,
            // course, dose and unit come from prescription-level fields, all drugs share group "1"
            // and the package unit is a constant text.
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
            // Start and prescription dates are today formatted as yyyyMMdd.
            adviceVo.setSTART_DAY(DateUtils.dateFormat(new Date(),"yyyyMMdd"));
            adviceVo.setDEPT_CODE(String.valueOf(admissionEntity.getDeptId()));
            adviceVo.setUSER_ID(doctorVo.getUSER_ID());
            adviceVo.setDOCTOR_NAME(doctorVo.getNAME());
            adviceVo.setTITLE(doctorVo.getPOSITION());
            adviceVo.setORDER_NO(String.valueOf(i));
            adviceVo.setORDER_SUB_NO(String.valueOf(i));
            // PRES_ID, PRES_SEQ_ID and PK_ORDER_NO all carry the prescription id chosen for the
            // patient, so every advice points at the same prescription.
            adviceVo.setPRES_ID(patientVo.getPATIENT_PRES_ID());
            adviceVo.setPRES_DATE(DateUtils.dateFormat(new Date(),"yyyyMMdd"));
            adviceVo.setPRES_SEQ_ID(patientVo.getPATIENT_PRES_ID());
            adviceVo.setPKG_COUNT(savePrescriptionDrugsDto.getQuantity()+"");
            adviceVo.setBAK_02(YesNoEnum.NO.getName());
            // A dosage form missing from the dictionary yields an empty BAK_03 rather than an
            // error.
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

        // PRESC_TYPE is "0" for western medicine and "1" for every other prescription type.
        String presType = "0";
        if(!PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(parameter.getPrescriptionType())){
            presType = "1";
        }

        // The tenant id fills both hospital and branch ids; INPATIENT is the NO name and the
        // prescription source is always "3".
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
        // The request is returned as JSON text so callers can post it as it is or, like
        // buildSubmitParameter, parse and adjust it first.
        String checkInputVoStr = JSON.toJSONString(checkInputVo);
        log.info("合理用药出参:{}",checkInputVoStr);
        return ResponseData.success(checkInputVoStr);
    }


	/**
	 * 退款回退处方库存
	 *
	 * @param tenantId    租户id
	 * @param orderList   订单集合
	 */
	@Override
	@Transactional(rollbackFor = {Exception.class}, isolation = Isolation.READ_COMMITTED)
	public ResponseData<String> returnOfDrugInventoryQuantity(Integer tenantId, List<OutOrder> orderList, String operatorName, Integer operatorId) {
		//过滤订单关联的处方
		List<String> prescriptionNoList = orderList.stream().filter(x -> StringUtils.isNotEmpty(x.getPrescriptionNo())).map(OutOrder::getPrescriptionNo).collect(Collectors.toList());

		//查询订单关联的处方
		QueryWrapper<OutPrescription> query = new QueryWrapper<>();
		// Returns stock for the prescriptions behind refunded orders and withdraws them from the
		// rational drug use service; orders without a prescription number are skipped. The query
		// below limits prescriptions to the tenant and the collected numbers.
		query.eq("tenant_id", tenantId);
		query.in("prescription_no", prescriptionNoList);
		List<OutPrescription> prescriptionList = outPrescriptionMapper.selectList(query);
		// No matching prescription ends the call with an error before any change.
		if (CollectionUtils.isEmpty(prescriptionList)) {
			return ResponseData.error("查询不到处方！");
		}

		//查询处方关联的药品
		List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.queryPrescriptionDrugsByPresNoList(tenantId, prescriptionNoList);
		// Drug rows for all prescriptions come in one call and are grouped below by prescription
		// number.
		if (CollectionUtils.isEmpty(outPrescriptionDrugs)) {
			return ResponseData.error("未查询到处方药品信息");
		}

		//查询处方关联的门诊记录
		List<String> outpatientNoList = orderList.stream().filter(x -> StringUtils.isNotEmpty(x.getOutpatientNo())).map(OutOrder::getOutpatientNo).distinct().collect(Collectors.toList());
		QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
		// Admissions are matched by the orders' outpatient numbers only and indexed for
		// deleteRationDrugUse; toMap throws if two admissions share an outpatient number.
		queryAdmissionEntity.in("outpatient_no", outpatientNoList);
		List<AdmissionEntity> admissionEntityList = admissionMapper.selectList(queryAdmissionEntity);
		if (CollectionUtils.isEmpty(admissionEntityList)) {
			return ResponseData.error("就诊信息查询失败！");
		}
		Map<String, AdmissionEntity> admissionEntityMap = admissionEntityList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));

		Map<String, List<OutPrescriptionDrug>> drugMap = outPrescriptionDrugs.stream().collect(Collectors.groupingBy(OutPrescriptionDrug::getPrescriptionNo));

		// Only prescriptions that received an inventory number when saved have stock to return;
		// the rest are skipped without a record.
		for (OutPrescription outPrescription : prescriptionList) {
			//判断订单关联处方是否存在库存单号
			if (StringUtils.isNotEmpty(outPrescription.getLnventoryNumber())) {
				List<OutPrescriptionDrug> outPrescriptionDrugs1 = drugMap.get(outPrescription.getPrescriptionNo());
				AdmissionEntity admissionEntity = admissionEntityMap.get(outPrescription.getOutpatientNo());
				// The pharmacy outbound entry is set to status "3", using the first drug row's
				// pharmacy id.
				ResponseData<String> stringResponseData = outPrescriptionDrugService.sysDrugPharmacyOutUpdateStatus(outPrescription.getLnventoryNumber(), outPrescriptionDrugs1.get(0).getPharmacyId(), "3", tenantId);
				// The first unsuccessful pharmacy reply is returned at once; prescriptions earlier
				// in the loop have already been processed by then.
				if (!stringResponseData.isSuccess()) {
					return stringResponseData;
				}
				log.debug("退款回退处方药品库存 prescriptionNo:{}-->退款回退药品库存结束", outPrescription.getPrescriptionNo());
				//处方操作流程表新增 处方撤销记录
				insertOutPrescriptionRecord(outPrescription.getPrescriptionNo(), OutPrescriptionRecordEnum.WITHDRAWAL_OF_MEDICATION, tenantId, operatorName, operatorId);
				// Each processed prescription gets a WITHDRAWAL_OF_MEDICATION record and then a
				// rational drug use withdrawal; this log line records the three inputs handed to
				// deleteRationDrugUse.
				log.info("====合理用药处方作废=订单退费===param1:{},param2:{},param3:{}", JSON.toJSONString(outPrescription), JSON.toJSONString(outPrescriptionDrugs1), JSON.toJSONString(admissionEntity));
				// 合理用药 退款处方作废
				deleteRationDrugUse(outPrescription, outPrescriptionDrugs1, admissionEntity);
			}

		}
		return ResponseData.success("退款回退药品库存完成!");
	}


	/**
	 * 保存处方【合理用药】
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public ResponseData<RationDrugUseVo> savePrescription(SavePrescriptionDto parameter) {

		// Saves a prescription from the doctor's drug list. Steps run in this order: find the
		// admission, price and stock-check the drugs, build the rational drug use request and
		// CHECK it when asked, then split the drugs by drug type into one prescription each,
		// saving and submitting every one. Any exception rolls back the database work; remote
		// calls already made are not undone.
		log.info("保存处方-->传入参数：{}", JSON.toJSONString(parameter));
		// Every prescription saved here gets nanhua type 0; insertPrescription sets it again on
		// the entity.
		parameter.setNanhuaType(0);

		// 虚拟处方
		String isVirtual = parameter.getIsVirtual();
		// A virtual prescription is forced to the THIRD classify type; together with isVirtual
		// this selects the catalogue lookup and skips the stock check in obtainingDrugInformation.
		if ("Y".equals(isVirtual)) {
			parameter.setPrescriptionClassifyType(PrescriptionClassifyTypeEnum.THIRD.getValue());
		}

		//查询门诊记录
		QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
		queryAdmissionEntity.eq("outpatient_no", parameter.getOutpatientNo());
		// selectOne expects at most one admission per outpatient number; MyBatis-Plus throws if
		// more rows match.
		AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
		log.info("保存处方-->查询门诊记录:{}", JSON.toJSONString(admissionEntity));

		if (ObjectUtils.isEmpty(admissionEntity)) {
			throw new RunDisplayException("门诊记录查询失败");
		}
		//当前处方是自备药
		Boolean inventoryFlag = Boolean.TRUE;
		// ONESELF prescriptions skip the stock comparison in obtainingDrugInformation.
		if (PrescriptionClassifyTypeEnum.ONESELF.getValue().equals(parameter.getPrescriptionClassifyType())) {
			//自备药不允许查询库存
			inventoryFlag = Boolean.FALSE;
		}
		//组合数据
		obtainingDrugInformation(parameter, inventoryFlag);
		//组合合理用药接口入参 请求参数
		ResponseData<String> stringResponseData = buildPrescriptionParameter(parameter, admissionEntity);

		// A failed build is returned with its code and message; nothing has been written yet.
		if (!ResponseData.ResponseEnum.SUCCESS.getCode().equals(stringResponseData.getCode())) {
			log.info("合理用药接口参数组装失败:{}", stringResponseData);
			return ResponseData.error(stringResponseData.getCode(), stringResponseData.getMsg());
		}
		//合理用药接口
		if (RationalDrugUseEnum.CHECK.getValue().equals(parameter.getTag())) {
			// Under the CHECK tag the service's verdict is awaited; a failure or any reported
			// problem returns before saving, carrying the problem list back to the caller.
			ResponseData<RationDrugUseVo> responseData = rationalDrugUse(stringResponseData.getData(), parameter.getTag());
			if (!responseData.isSuccess()) {
				return responseData;
			}
		}

		//根据处方类型自动拆分处方
		Map<String, List<SavePrescriptionDrugsDto>> groupedByType = parameter.getDrugList().stream()
				.collect(Collectors.groupingBy(SavePrescriptionDrugsDto::getDrugsType));
		// isFirst marks the first group in map iteration order; groupingBy builds a HashMap whose
		// order is unspecified, so which drug type keeps an existing prescription number is not
		// fixed in advance.
		boolean isFirst = true;
		for (Map.Entry<String, List<SavePrescriptionDrugsDto>> entry : groupedByType.entrySet()) {
			// parameter is reused for every group: its drug list is replaced here, and its
			// prescription number and tag are overwritten further down on each pass.
			parameter.setDrugList(entry.getValue());
			// With an existing prescription number the first group updates that prescription and
			// every other group becomes a new one. Example: number P1 with drugs of types A, A and
			// B yields P1 rewritten with one group and a freshly numbered prescription for the
			// other.
			if(isFirst&&!StringUtils.isEmpty(parameter.getPrescriptionNo())){
				updatePrescription(entry.getKey(),parameter,admissionEntity);
			}else {
				insertPrescription(entry.getKey(),parameter,admissionEntity);
			}
			isFirst=false;

			//合理用药接口（每张处方以其自身药品提交）
			String submitData = buildSubmitParameter(parameter, buildPrescriptionParameter(parameter, admissionEntity).getData(), RationalDrugUseEnum.SUBMIT.getValue());
			// buildSubmitParameter has just set the tag to SUBMIT on parameter, so rationalDrugUse
			// parses the reply as a submit response. The build result is handed to
			// buildSubmitParameter without checking its code.
			ResponseData<RationDrugUseVo> responseData = rationalDrugUse(submitData, parameter.getTag());

			if (responseData.isSuccess()) {
				// An empty code from the service is stored as "-1"; deleteRationDrugUse stores
				// "-2" in the same case, so the two can be told apart.
				String rationalCode = responseData.getData().getData();
				rationalCode = StringUtil.isEmpty(rationalCode)?"-1":rationalCode;
				// Marks the prescription with YES and stores the code, keyed by the number just
				// assigned to parameter for this group.
				outPrescriptionMapper.updateRationCodeById(parameter.getPrescriptionNo(), YesNoEnum.YES.getValue(), rationalCode);

				// Only submitted prescriptions reach the timeout queue, and the message is the
				// whole dto as JSON.
				if (invokeFlag) {
					//超时未支付发送mq
					RabbitMqUtils.sendPrescriptionTimeoutAndUnpaid(rabbitTemplate, JSON.toJSONString(parameter));
				}

				//发送门诊通知
				if(!"5".equals(parameter.getSource())&&!"4".equals(parameter.getSource())){
					// The payment notice goes out for every source except "4" and "5";
					// pushWeChatMessage catches its own failures.
					pushWeChatMessage(parameter,admissionEntity);
				}
			} else {
				// A failed submit is only logged; the prescription stays saved and no queue
				// message or notice is sent for it.
				log.error("合理用药提交失败:{}", responseData);
			}
		}
		// Returns the number held by parameter after the last group, which is the last
		// prescription saved; with several drug types the other numbers are not returned.
		return ResponseData.success(parameter.getPrescriptionNo());

	}

	@Override
	public ResponseData updateExamineStatus(OutPrescription parameter){
		// Requires a prescription number and examine status; every non-null field of parameter is
		// then written to all rows with that number, in any tenant.
		String prescriptionNo = parameter.getPrescriptionNo();
		Integer examineStatus = parameter.getExamineStatus();
		if(StringUtils.isBlank(prescriptionNo)||examineStatus==null){
			return ResponseData.error("必填参数缺失！");
		}
		int update = outPrescriptionMapper.update(parameter, Wrappers.<OutPrescription>lambdaUpdate()
				.eq(OutPrescription::getPrescriptionNo, prescriptionNo));
		// Zero updated rows means no prescription has that number.
		if(update==0){
			return ResponseData.error("无可更新处方！");
		}
		return ResponseData.success();
	}

	/**
	 * Posts an outpatient payment notice for the prescription's normal order to wechatPushUrl.
	 * Every exception is caught and printed, so callers never fail because of the notice.
	 */
	private void pushWeChatMessage(SavePrescriptionDto parameter,AdmissionEntity admissionEntity){
		try {
			LambdaQueryWrapper<OutOrder> outOrderLambdaQueryWrapper=new LambdaQueryWrapper<>();
			// limit 1 is appended so selectOne gets at most one order; when the admission's source
			// is "2", orders with source 2 are excluded.
			outOrderLambdaQueryWrapper.eq(OutOrder::getPrescriptionNo,parameter.getPrescriptionNo())
					.eq(OutOrder::getStatus,OutpatientDataStatusEnum.NORMAL.getValue()).last("limit 1")
					.ne("2".equals(admissionEntity.getSource()),OutOrder::getSource,2);
			OutOrder outOrder = outOrderMapper.selectOne(outOrderLambdaQueryWrapper);
			// No order means no notice.
			if(Objects.isNull(outOrder)){
				return;
			}

			JSONObject sonJson=new JSONObject();
			sonJson.put("orderNo",outOrder.getOrderNo());
			sonJson.put("patientName",admissionEntity.getPatientName());
			sonJson.put("patientId",admissionEntity.getPatientId());
			// Order type codes map to display text; any code not listed gets the general medical
			// fee text.
			switch (outOrder.getOrderType()){
				case "10":
					sonJson.put("orderType","挂号");break;
				case "20":
					sonJson.put("orderType","西药处方");break;
				case "30":
					sonJson.put("orderType","中药处方");break;
				case "40":
					sonJson.put("orderType","中成药处方");break;
				case "50":
					sonJson.put("orderType","检验费");break;
				case "51":
					sonJson.put("orderType","检查费");break;
				case "53":
					sonJson.put("orderType","治疗费");break;
				case "54":
					sonJson.put("orderType","手术费");break;
				default:
					sonJson.put("orderType","医疗费用");
			}
			sonJson.put("orderDate",outOrder.getCreateTime());
			// The amount is rounded half-up to two decimals, so 12.345 becomes 12.35 and 12.344
			// becomes 12.34.
			sonJson.put("amount",outOrder.getAmount().setScale(2, RoundingMode.HALF_UP));
			// The inner JSON is embedded as a string, not a nested object, next to the card number
			// and the type mzjf.
			JSONObject totalJson=new JSONObject();
			totalJson.put("cardNo",admissionEntity.getPatientCardNo());
			totalJson.put("jsonString",JSONObject.toJSONString(sonJson));
			totalJson.put("type","mzjf");
			log.info("推送门诊缴费通知"+JSONObject.toJSONString(totalJson)+"__"+wechatPushUrl);
			// Hutool posts the JSON body synchronously; the reply is only logged.
			String post = HttpUtil.post(wechatPushUrl, JSONObject.toJSONString(totalJson));
			log.info("推送门诊缴费返回"+JSONObject.toJSONString(post));
		}catch (Exception e){
			e.printStackTrace();
		}
    }


	/**
	 * 提交合理用药传参数 组装方法
	 */
	private String buildSubmitParameter(SavePrescriptionDto parameter, String data, String tag) {
		// Sets the tag on parameter itself, not only on the request, so the caller sees SUBMIT
		// afterwards.
		parameter.setTag(tag);
		// Starts from the JSON produced by buildPrescriptionParameter and rewrites only the tag
		// and the prescription ids.
		CheckInputVo checkInputVo = JSON.parseObject(data, CheckInputVo.class);
		//请求类型
		checkInputVo.setTAG(parameter.getTag());
		List<AdviceVo> advices = checkInputVo.getAdvices();
		// Every advice and the patient get the saved prescription number, replacing the outpatient
		// number that may have been sent while the prescription was unsaved.
		for (AdviceVo advice : advices) {
			advice.setPRES_ID(parameter.getPrescriptionNo());
			advice.setPRES_SEQ_ID(parameter.getPrescriptionNo());
			advice.setPK_ORDER_NO(parameter.getPrescriptionNo());
		}
		PatientVo patientVo = checkInputVo.getPatient();
		patientVo.setPATIENT_PRES_ID(parameter.getPrescriptionNo());

		checkInputVo.setAdvices(advices);
		checkInputVo.setPatient(patientVo);
		return JSON.toJSONString(checkInputVo);
	}


	/**
	 * 合理用药接口 请求与返回组装方法
	 */
	private ResponseData<RationDrugUseVo> rationalDrugUse(String data, String tag) {
		// Posts the request JSON to rationalDrugUseUrl and reads the reply according to the tag.
		// Any exception, from the HTTP call or from parsing, becomes an error response carrying
		// the exception message.
		try {
			RationDrugUseVo rationDrugUseVo = new RationDrugUseVo();
			log.info("合理用药入参 url:{},data:{}", rationalDrugUseUrl, JSON.toJSON(data));
			String responseStr = HttpUtils.post(rationalDrugUseUrl, data);
			log.info("合理用药出参:{}", responseStr);

			if (RationalDrugUseEnum.CHECK.getValue().equals(tag)) {
				// TypeReference keeps the generic DataInfo type through parsing.
				RationDrugUseResponse<DataInfo> rationDrugUseResponse = JSON.parseObject(responseStr, new TypeReference<RationDrugUseResponse<DataInfo>>() {
				});
				// flag false means the service itself could not run the check.
				if (!rationDrugUseResponse.isFlag()) {
					return ResponseData.error("合理用药审核失败");
				}
				List<DataListInfo> list = rationDrugUseResponse.getData().getList();
				//返回list有空问题   CHECK_INFO_LIST: null
				List<DataListInfo> dataListInfoList = new ArrayList<>();
				// Entries whose check_info_list is null or empty report no problem and are
				// dropped; any remaining entry means the prescription did not pass.
				list.forEach(dataListInfo -> {
					if (!CollectionUtils.isEmpty(dataListInfo.getCheck_info_list())) {
						dataListInfoList.add(dataListInfo);
					}
				});
				if (!CollectionUtils.isEmpty(dataListInfoList)) {
					rationDrugUseVo.setDataListInfoList(dataListInfoList);
					// Returned with the BAD_REQUEST code and the problem entries so the caller can
					// show them; savePrescription and checkPrescription pass this response on as
					// it is.
					return new ResponseData(ResponseData.ResponseEnum.BAD_REQUEST.getCode(), "合理用药审核不通过", rationDrugUseVo);
				}
				return ResponseData.success("合理用药审核成功");
			} else if (RationalDrugUseEnum.SUBMIT.getValue().equals(tag)) {
				// For SUBMIT the reply's data is a plain string, the code later stored on the
				// prescription.
				RationDrugUseResponse<String> rationDrugUseResponse = JSON.parseObject(responseStr, new TypeReference<RationDrugUseResponse<String>>() {
				});
				if (!rationDrugUseResponse.isFlag()) {
					log.error("合理用药提交失败:{}", responseStr);
					return ResponseData.error(responseStr);
				}
				rationDrugUseVo.setData(rationDrugUseResponse.getData());
				return ResponseData.success(rationDrugUseVo);
			}
		} catch (Exception e) {
			log.error("合理用药调用异常:{}", e.getMessage());
			return ResponseData.error(e.getMessage());
		}
		// Any other tag posts the request but ignores the reply and reports success with no data.
		return ResponseData.success();
	}



    /**
     * Creates one new prescription for one drug-type group. Steps run in this order: new number on
     * the dto, drug rows, stock deduction for NORMAL, the prescription row, a detail message, an
     * order for billable classify types, and an issuance record.
     */
    private void insertPrescription(String drugsType, SavePrescriptionDto parameter, AdmissionEntity admissionEntity) {
        log.debug("保存处方-->新增处方[开始]");
        // A fresh number is generated on every call, even when savePrescription was given a
        // number.
        String prescriptionNo = UUIDUtils.getPrescriptionNo();
        String lnventoryNumber = "";
        log.debug("保存处方-->生成的处方编号:{}", prescriptionNo);
        // Set on the dto before the drug service is called, so the drug rows and the later submit
        // use the new number.
        parameter.setPrescriptionNo(prescriptionNo);
        // The size of the returned list is logged as the count of removed old drug rows.
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.updatePrescriptionDrugs(parameter);
        log.debug("保存处方-->处方药品更新完成-删除旧数量{}-->>处方编号:{}", outPrescriptionDrugs.size(), prescriptionNo);
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
            // Only NORMAL prescriptions deduct stock; the returned inventory number is stored on
            // the row and is what dispensing, withdrawal and refunds later act on. Other classify
            // types keep an empty number.
            lnventoryNumber = outPrescriptionDrugService.deductionOfDrugInventoryQuantity(parameter);
            log.debug("保存处方-->新增处方-->>扣除库存ID{}", lnventoryNumber);
        }
        OutPrescription prescription = assembleInsertPrescription(parameter, admissionEntity, prescriptionNo, lnventoryNumber);
        prescription.setNanhuaType(0);
        int size=outPrescriptionMapper.insert(prescription);
        log.debug("保存处方-->新增处方[结束]=数量{}", size);
        // Any failure while building or sending the snapshot is printed and ignored; the
        // prescription stays saved.
        try {
            // Re-read by prescription number to obtain the generated id for the snapshot.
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

            // Drug rows are read back in normal status rather than taken from the dto, so the
            // message shows what was stored.
            List<OutPrescriptionDrug> drugList = outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                    .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionsVo.getPrescriptionNo())
                    .eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue()));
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
                // Each label costs one remote dictionary call per drug, with the tenant id sent as
                // a string.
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
            // Sent to the detail topic with TAG5, like the other snapshot senders.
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
        // NORMAL, PUSH, THIRD and DUAL prescriptions are billed; ONESELF and any other classify
        // type get no order.
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.PUSH.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.THIRD.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
            // The order amount is the prescription total computed in
            // assemblyPrescriptionVariableParameters.
            SaveOrderDto saveOrderDto = getSaveOrderDto(parameter, admissionEntity, prescription);
            String prescriptionNo1 = saveOrderDto.getPrescriptionNo();
            // getSaveOrderDto already copies the prescription's number, so this guard only acts
            // when that copy is null.
            if (prescriptionNo1 == null) {
                saveOrderDto.setPrescriptionNo(parameter.getPrescriptionNo());
            }
            // DUAL prescriptions get order prescription type "5" and mark the whole visit by
            // setting isDual "1" on the admission matched by tenant and outpatient number.
            if (PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
                saveOrderDto.setPrescriptionType("5");
                AdmissionEntity admissionEntity1=new AdmissionEntity();
                admissionEntity1.setIsDual("1");
                admissionMapper.update(admissionEntity1,Wrappers.<AdmissionEntity>lambdaUpdate()
                        .eq(AdmissionEntity::getTenantId,saveOrderDto.getTenantId())
                        .eq(AdmissionEntity::getOutpatientNo,saveOrderDto.getOutpatientNo()));
            }
            // The order type follows the group's drug type through
            // OrderTypeEnum.getEnumByDrugType.
            outOrderService.saveOrder(OrderTypeEnum.getEnumByDrugType(drugsType), saveOrderDto);
            log.debug("保存处方-->新增处方[订单]完成");
        }
        // The issuance record is written last, after the order.
        insertOutPrescriptionRecord(parameter.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_ISSUANCE, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
    }


    /**
     * 更新处方
     * @param parameter
     * @param admissionEntity
     */
    private void updatePrescription(String drugsType,SavePrescriptionDto parameter,AdmissionEntity admissionEntity){
        // Rewrites an existing prescription for one drug-type group: checks it can be edited,
        // replaces its drug rows, returns and re-deducts stock for NORMAL, saves the row, sends a
        // snapshot, saves the order again and records the change. Failures throw
        // RunDisplayException, which rolls back savePrescription's transaction.
        log.info("更新处方-->处方修改-->>查询处方记录：{}", JSON.toJSONString(parameter));

        String lnventoryNumber ="";
        // The query requires tenant, number and normal status, so archived, voided or deleted
        // prescriptions cannot be edited; the same query is reused for the update below.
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
            // An online prescription may only be edited when the operator source is online too.
            if (!SourceEnum.ONLINE.getValue().equals(parameter.getOperatorSource())){
                throw new RunDisplayException("抱歉，线上处方暂时无法在线下操作！");
            }
        }
        // Only NORMAL prescriptions have an order to check, and the classify type tested is the
        // one on the dto, not the stored one.
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType())){
            //判断处方是否可编辑
            QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no",prescription.getPrescriptionNo());
            // selectOne expects exactly one normal order for the prescription number.
            OutOrder order = outOrderMapper.selectOne(queryWrapper);
            if (order == null){
                throw new RunDisplayException("找不到订单!");
            }
            // Editing is allowed only while payment is pending; once paid the prescription is
            // locked.
            if (!order.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_PENDING.getValue())){
                throw new RunDisplayException("当前状态不能编辑处方!");
            }
        }
        log.debug("更新处方-->查询到处方-->>保存处方药品-获取删除的药品");
        // Drug rows are replaced before stock is touched; the returned list holds the removed old
        // rows.
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.updatePrescriptionDrugs(parameter);
        log.info("更新处方-->更新处方-->>处方药品更新完成-删除旧数量{}-->>处方编号:{}",outPrescriptionDrugs.size(),prescription.getPrescriptionNo());
        parameter.setPrescriptionNo(prescription.getPrescriptionNo());
        // For NORMAL prescriptions returnOfDrugInventoryQuantity runs for the prescription number,
        // using the first new drug's pharmacy id, before deductionOfDrugInventoryQuantity deducts
        // for the new drug list and yields a new inventory number.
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
        // The update uses the lookup query, so it still matches only while the prescription is in
        // normal status.
        int size = outPrescriptionMapper.update(prescription, query);
        log.info("更新处方-->更新处方[结束]=数量{}",size);

        // As in insertPrescription, the snapshot is best effort and its failures are only printed.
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
            // A null field is turned into 0, which matches no case, so its display name stays
            // unset.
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
                    .eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue()));
            List<WesternMedicineDrugsVo> drugsVoList = BeanUtil.copyList(drugList,WesternMedicineDrugsVo.class);
            for (WesternMedicineDrugsVo westernMedicineDrugsVo : drugsVoList) {
                String drugProperties = westernMedicineDrugsVo.getDrugProperties();
                String dosageForm = westernMedicineDrugsVo.getDosageForm();
                String defaultUsage = westernMedicineDrugsVo.getDefaultUsage();
                String packSpecification = westernMedicineDrugsVo.getPackSpecification();
                String medicalInsuranceAuditFlag = westernMedicineDrugsVo.getMedicalInsuranceAuditFlag();
                Integer isSkinTest = westernMedicineDrugsVo.getIsSkinTest();
                // Skin test codes 1 to 3 get display names; any other code leaves the name unset.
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
                    westernMedicineDrugsVo.setDrugPropertiesName(DrugPropertiesEnum.getValueEnum(drugProperties));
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

        // Unlike insertPrescription, DUAL is not in this list, so editing a DUAL prescription
        // saves no order here.
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType()) || PrescriptionClassifyTypeEnum.PUSH.getValue().equals(parameter.getPrescriptionClassifyType()) || PrescriptionClassifyTypeEnum.THIRD.getValue().equals(parameter.getPrescriptionClassifyType())){
            // saveOrder receives the same kind of request as on insert, with the recalculated
            // prescription total as amount.
            SaveOrderDto saveOrderDto = getSaveOrderDto(parameter,admissionEntity,prescription);
            //保存处方订单
            outOrderService.saveOrder(OrderTypeEnum.getEnumByDrugType(drugsType),saveOrderDto);
            log.debug("更新处方-->更新处方[订单]完成");
        }

        // The modification record uses the stored prescription number.
        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_MODIFICATION
                , parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());

    }


    /**
     * 获取订单创建参数
     * @param parameter
     * @param admissionEntity
     * @param prescription
     * @return
     */
    private static SaveOrderDto getSaveOrderDto(SavePrescriptionDto parameter, AdmissionEntity admissionEntity, OutPrescription prescription) {
        // Builds the order request from the save dto, the admission and the prescription; it reads
        // no database and serves both insert and update.
        SaveOrderDto saveOrderDto = new SaveOrderDto();
        saveOrderDto.setOperatorId(parameter.getOperatorId());
        saveOrderDto.setOperatorName(parameter.getOperatorName());
        saveOrderDto.setTenantId(parameter.getTenantId());
        saveOrderDto.setAdmissionId(admissionEntity.getId());
        saveOrderDto.setOutpatientNo(admissionEntity.getOutpatientNo());
        saveOrderDto.setPrescriptionNo(prescription.getPrescriptionNo());
        saveOrderDto.setPatientId(prescription.getPatientId());
        saveOrderDto.setPatientName(admissionEntity.getPatientName());
        saveOrderDto.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
        // The order amount is the prescription total, and other payment starts at zero.
        saveOrderDto.setOrderAmount(prescription.getTotalPrescriptionAmount());
        saveOrderDto.setActualOtherPayment(new BigDecimal("0"));
        saveOrderDto.setRegTime(admissionEntity.getRegTime());
        saveOrderDto.setPhone(admissionEntity.getPhone());
        saveOrderDto.setPatientCardNo(admissionEntity.getPatientCardNo());
        // Source, remark and settlement type come straight from the save dto.
        saveOrderDto.setSource(parameter.getSource());
        saveOrderDto.setRemark(parameter.getRemark());
        saveOrderDto.setSettleTypeCode(parameter.getSettleTypeCode());
        saveOrderDto.setSettleTypeName(parameter.getSettleTypeName());
        return saveOrderDto;
    }




    /**
     * 根据处方单号查询
     *
     * @param parameter OutPrescriptionDto
     * @return QueryPrescriptionsVo
     */

    @Override
    public ResponseData<QueryPrescriptionsVo> queryPrescriptionsByNo(OutPrescriptionDto parameter) {
        // Returns one prescription's detail with its pending order number and, while payment is
        // pending, the time left in the 48-hour payment window.
        QueryPrescriptionsVo prescriptionsVo = outPrescriptionMapper.queryPrescriptionsByNo(parameter);
        prescriptionsVo.setMedicationTabooList(JSON.parseArray(prescriptionsVo.getMedicationTaboo(), String.class));
        prescriptionsVo.setMedicationTabooCodeList(JSON.parseArray(prescriptionsVo.getMedicationTabooCode(), String.class));
        prescriptionsVo.setMedicationTaboo(null);
        prescriptionsVo.setMedicationTabooCode(null);
        LambdaQueryWrapper<OutOrder> outOrderQuery = Wrappers.lambdaQuery();
        outOrderQuery.eq(OutOrder::getTenantId, parameter.getTenantId());
        outOrderQuery.eq(OutOrder::getPrescriptionNo, parameter.getPrescriptionNo());
        outOrderQuery.eq(OutOrder::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderQuery.eq(OutOrder::getPaymentStatus, PaymentStatusEnum.PAYMENT_PENDING.getValue());
        // Only a normal order with payment pending is looked for; a paid order leaves orderNo and
        // the expiration text unset.
        OutOrder outOrder = outOrderMapper.selectOne(outOrderQuery);
        if (outOrder != null) {
            prescriptionsVo.setOrderNo(outOrder.getOrderNo());
        }
        // The payment status test repeats the query condition, so any order found qualifies.
        if (outOrder != null && outOrder.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_PENDING.getValue())) {
            Long issueTime = prescriptionsVo.getIssueTime().getTime();
            Long elapsedTime = System.currentTimeMillis() - issueTime;
            // 172800000 ms is 48 hours. Example: issued 10 h 30 min 15 s ago, 37 h 29 min 45 s
            // remain and the text is 37:29:45; hours are not wrapped at 24, and once the window
            // has passed the values turn negative.
            Long remainingTime = 172800000 - elapsedTime;
            String formattedTime = String.format("%02d:%02d:%02d", remainingTime / 3600000, remainingTime / 60000 % 60, remainingTime / 1000 % 60);
            prescriptionsVo.setExpirationDate(formattedTime);
        }

        return ResponseData.success(prescriptionsVo);
    }


    /**
     * 根据处方编号查询处方信息
     *
     * @param prescriptionNo
     */
    @Override
    public ResponseData queryPrescriptionsByJSKFNo(String prescriptionNo) {
        // Returns prescription info with its normal-status drug rows and, when a prescribing
        // doctor is set, the doctor's avatar and title label.
        PrescriptionInfoVo prescriptionInfoVo = outPrescriptionMapper.queryPrescriptionInfo(prescriptionNo);
        //查询处方药品信息
        QueryWrapper<OutPrescriptionDrug> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("prescription_no", prescriptionNo);
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryWrapper);
        prescriptionInfoVo.setDrugList(outPrescriptionDrugs);
        if (prescriptionInfoVo.getPrescribingDoctorId() != null) {
            SysDoctorDto sysDoctorDto = new SysDoctorDto();
            sysDoctorDto.setId(prescriptionInfoVo.getPrescribingDoctorId());
            ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
            if (Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()) {
                return ResponseData.error("查询开单医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
            }
            SysDoctorIdVo sysDoctorVo = sysDoctorIdVoResponseData.getData();
            prescriptionInfoVo.setPrescribingDoctorAvatar(sysDoctorVo.getAvatar());
            //查询字典表
            SysDictValueDTO dto = new SysDictValueDTO();
            dto.setType("sys_doctor_title");
            dto.setValue(sysDoctorVo.getDoctorTitle());
            // The title dictionary is read for tenant "1" whatever the prescription's tenant, and
            // the first record's label is taken.
            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, "1");
            String label = pageResponseData.getData().getRecords().get(0).getLabel();
            prescriptionInfoVo.setPrescribingDoctorTitle(label);
        }
        return ResponseData.success(prescriptionInfoVo);
    }

    /**
     * 根据处方编号删除处方
     *
     * @param parameter OutPrescriptionDto
     * @return ResponseData
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    public ResponseData<String> deletePrescriptionsByNo(OutPrescriptionDto parameter) {
        // Soft-deletes a normal prescription: voids its pending order, marks the row deleted,
        // revokes an upload for one warehouse, sends a snapshot, returns NORMAL stock, records the
        // deletion and withdraws it from rational drug use. Lookup and state failures return error
        // responses or throw RunDisplayException.
        QueryWrapper<OutPrescription> query = new QueryWrapper<>();
        query.eq("tenant_id", parameter.getTenantId());
        query.eq("prescription_no", parameter.getPrescriptionNo());
        query.eq("prescription_status", PrescriptionStatusEnum.STATUS_NORMAL.getValue()); // 数据状态
        // Only a prescription in normal status can be deleted; archived or already deleted ones
        // give the not-found error.
        OutPrescription prescription = outPrescriptionMapper.selectOne(query);
        if (prescription == null) {
            return ResponseData.error("查询不到处方！");
        }
        // Online prescriptions cannot be deleted by an operator whose source is offline; any other
        // or no operator source is allowed.
        if (SourceEnum.ONLINE.getValue().equals(prescription.getSource()) && SourceEnum.OFFLINE.getValue().equals(parameter.getOperatorSource())) {
            throw new RunDisplayException("抱歉，线上处方暂时无法在线下删除！");
        }
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
        queryAdmissionEntity.eq("outpatient_no", prescription.getOutpatientNo());
        // The admission is needed for the rational drug use withdrawal at the end; without it the
        // delete is aborted.
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
        log.debug("删除处方-->查询门诊记录:{}",  JSON.toJSONString(admissionEntity));
        if(ObjectUtils.isEmpty(admissionEntity)){
            throw new RunDisplayException("门诊记录查询失败");
        }
        OutOrder checkOrder = new OutOrder();
        // Only NORMAL prescriptions have an order; it must still be unpaid, and it is voided
        // before the prescription is marked deleted.
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescription.getPrescriptionClassifyType())) {
            QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no", prescription.getPrescriptionNo());
            OutOrder order =  outOrderMapper.selectOne(queryWrapper);
            checkOrder = order;
            if (order == null){
                return ResponseData.error("找不到订单!");
            }

            if (!order.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_PENDING.getValue())){
                return ResponseData.error("当前状态不能编辑处方");
            }
            // The whole loaded order is written back with the void status.
            order.setStatus(OutpatientDataStatusEnum.STATUS_VOID.getValue());
            outOrderMapper.updateById(order);
        }
        OutPrescription outPrescription = new OutPrescription();
        outPrescription.setId(prescription.getId());
        // Only status and updater change; the row stays for history.
        outPrescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_DELETE.getValue());
        outPrescription.setUpdateId(parameter.getOperatorId());
        int size = outPrescriptionMapper.updateById(outPrescription);
        // When the update changed a row and the prescription's warehouse equals this one constant
        // value, the upload is revoked through hsPrescriptionUploadService.rxUndo, keyed by
        // prescription number and tenant.
        if ((size > 0) && "2024122210263130864".equals(prescription.getWarehouse())) {
			HsPrescriptionUploadDto hsPrescriptionUploadDto = new HsPrescriptionUploadDto();
			hsPrescriptionUploadDto.setHiRxno(prescription.getPrescriptionNo());
			hsPrescriptionUploadDto.setTenantId(prescription.getTenantId());
			hsPrescriptionUploadService.rxUndo(hsPrescriptionUploadDto);
		}

        // Snapshot failures are printed and ignored; this snapshot carries the prescription
        // without a drug list.
        try {
            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patient = new PatientEntity();

            //查询处方信息并设置删除状态
            OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                    .eq(OutPrescription::getId, prescription.getId()));
            // The re-read row gets the deleted status and updater set again so the message shows
            // them.
            outPrescription1.setId(prescription.getId());
            outPrescription1.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_DELETE.getValue());
            outPrescription1.setUpdateId(parameter.getOperatorId());
            patient.setId(outPrescription1.getPatientId());

            List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
            WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
            BeanUtils.copyProperties(outPrescription1,prescriptionsVo);
           //获取处方状态，数据来源
            String source = prescriptionsVo.getSource();
            Integer prescriptionStatus = prescriptionsVo.getPrescriptionStatus();
            //合理用药状态
            Integer rationalMedicationStatus = prescriptionsVo.getRationalMedicationStatus();
            //处方审核结果
            Integer prescriptionAuditStatus = prescriptionsVo.getPrescriptionAuditStatus();
            //是否院内
            Integer pharmacy = prescriptionsVo.getPharmacy();
            //是否代煎
            Integer isDecoction = prescriptionsVo.getIsDecoction();
            Integer isInsurancePrescription = prescriptionsVo.getIsInsurancePrescription();
            Integer insurancePrescriptionType = prescriptionsVo.getInsurancePrescriptionType();
            Integer prescriptionType = prescriptionsVo.getPrescriptionType();
            Integer prescriptionClassifyType = prescriptionsVo.getPrescriptionClassifyType();

            prescriptionsVo.setPrescriptionClassifyTypeName(PrescriptionClassifyTypeEnum.getValueEnum(prescriptionClassifyType));
            prescriptionsVo.setPrescriptionTypeName(PrescriptionTypeEnum.getValueEnum(prescriptionType));
              if (insurancePrescriptionType!=null) {
                  switch (insurancePrescriptionType) {
                      case 1:
                          prescriptionsVo.setInsurancePrescriptionTypeName("普通处方");
                          break;
                      case 2:
                          prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方");
                          break;
                  }
              }
            if (isInsurancePrescription!=null) {
                switch (isInsurancePrescription) {
                    case 1:
                        prescriptionsVo.setIsInsurancePrescriptionName("否");
                        break;
                    case 2:
                        prescriptionsVo.setIsInsurancePrescriptionName("是");
                        break;
                }
            }
            if (isDecoction!=null) {
                switch (isDecoction) {
                    case 1:
                        prescriptionsVo.setIsDecoctionName("否");
                        break;
                    case 2:
                       prescriptionsVo.setIsDecoctionName("是");
                        break;

                }
            }
            if (pharmacy!=null) {
                switch (pharmacy) {
                    case 1:
                        prescriptionsVo.setPharmacyName("院内");
                        break;
                    case 2:
                        prescriptionsVo.setPharmacyName("院外");
                        break;
                }
            }
            if (prescriptionAuditStatus!=null){
                switch (prescriptionAuditStatus){
                    case 1:
                        prescriptionsVo.setPrescriptionAuditStatusName("通过");
                        break;
                    case 2:
                        prescriptionsVo.setPrescriptionAuditStatusName("不通过");
                        break;
                }
            }
            if (StringUtil.isNotBlank(source)){
                switch (source){
                    case "1":
                        prescriptionsVo.setSourceName("线下");
                        break;
                    case "2":
                        prescriptionsVo.setSourceName("线上");
                        break;
                }
            }
            prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));

            if (rationalMedicationStatus!=null){
                switch(rationalMedicationStatus){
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
            final String uuid = UUIDUtils.getRandom(15, true);

            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-prescriptionDetailTopic",
                    "TAG5", msg, new SendCallback() {
                        @Override
                        public void onSuccess(SendResult sendResult) {
                            logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + sendResult);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + throwable);
                        }
                    }, 5000L, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        log.debug("删除处方:{}删除数量{}", parameter.getPrescriptionNo(), size);
        // The stored prescription number is put back on the dto before the drug lookup.
        parameter.setPrescriptionNo(prescription.getPrescriptionNo());
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.queryPrescriptionDrugsByPresNo(prescription.getTenantId(),parameter.getPrescriptionNo());
        if (CollectionUtils.isEmpty(outPrescriptionDrugs)) {
            return ResponseData.error("未查询到处方药品信息");
        }


        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescription.getPrescriptionClassifyType())) {
            // Stock comes back for NORMAL prescriptions only, through the first drug row's
            // pharmacy id.
            outPrescriptionDrugService.returnOfDrugInventoryQuantity(parameter.getPrescriptionNo(),outPrescriptionDrugs.get(0).getPharmacyId(), parameter.getTenantId());
            log.debug("删除处方-->回退药品库存结束");
        }
        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_DELETION, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());

        // 作废合理用药处方
        log.info("====合理用药处方作废====param1:{},param2:{},param3:{}", JSON.toJSONString(prescription), JSON.toJSONString(outPrescriptionDrugs), JSON.toJSONString(admissionEntity));
        // The rational drug use withdrawal runs last; its failures are logged inside
        // deleteRationDrugUse and do not change the result.
        deleteRationDrugUse(prescription, outPrescriptionDrugs, admissionEntity);

        return ResponseData.success("删除完成!");
    }


    @Override
    public ResponseData deleteRationDrugUse(OutPrescription prescription, List<OutPrescriptionDrug> outPrescriptionDrugs, AdmissionEntity admissionEntity) {
        // Tells the rational drug use service that a prescription is withdrawn by rebuilding the
        // request from the stored prescription and drug rows and submitting it, then stores the
        // returned code with the DELETE status and sends a snapshot. Every exception is caught and
        // logged, so void, refund, delete and withdrawal carry on whatever happens here.
        try {
            //组装
            SavePrescriptionDto savePrescriptionDto = new SavePrescriptionDto();
            // Prescription fields with matching names and types, such as number, prescription type
            // and additional notes, are copied into a save dto so buildPrescriptionParameter can
            // be reused.
            BeanUtils.copyProperties(prescription, savePrescriptionDto);
            List<SavePrescriptionDrugsDto> drugList = new ArrayList<>(outPrescriptionDrugs.size());
            for (OutPrescriptionDrug outPrescriptionDrug : outPrescriptionDrugs) {
                SavePrescriptionDrugsDto drugsDto = new SavePrescriptionDrugsDto();
                // Each drug row becomes a save drug dto by matching property names.
                BeanUtils.copyProperties(outPrescriptionDrug, drugsDto);
                drugList.add(drugsDto);
            }
            savePrescriptionDto.setDrugList(drugList);
            // Always SUBMIT, so the request carries the stored prescription number and the reply
            // is read as a submit response.
            savePrescriptionDto.setTag(RationalDrugUseEnum.SUBMIT.getValue());
            ResponseData<String> stringResponseData = buildPrescriptionParameter(savePrescriptionDto, admissionEntity);
            // A failed build is only logged; the post below still runs with whatever data the
            // response holds.
            if (!ResponseData.ResponseEnum.SUCCESS.getCode().equals(stringResponseData.getCode())) {
                log.info("作废处方=>合理用药接口参数组装失败:{}", stringResponseData);
            }
            //合理用药
            ResponseData<RationDrugUseVo> responseData = rationalDrugUse(stringResponseData.getData(), savePrescriptionDto.getTag());
            // A failed call is logged as well; any exception from reading its data below lands in
            // the outer catch.
            if (!responseData.isSuccess()) {
                log.error("作废处方=>合理用药异常:{}", JSON.toJSONString(responseData));
            }
            String rationalCode = responseData.getData().getData();
            // An empty code is stored as "-2", distinct from the "-1" stored on save.
            rationalCode = StringUtil.isEmpty(rationalCode) ? "-2" : rationalCode;
            // The DELETE status and the code are stored by prescription number.
            outPrescriptionMapper.updateRationCodeById(prescription.getPrescriptionNo(), YesNoEnum.DELETE.getValue(), rationalCode);
            // The snapshot has its own try, so a message failure is not reported as a rational
            // drug use error.
            try {
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patient = new PatientEntity();
                OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getId, prescription.getId()));
                // The re-read row gets the new status and code set again so the message shows
                // them.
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
        // Lists prescriptions matching the filters as history rows, adding hospital name, visit
        // diagnoses and each drug's settlement method, and then current stock for the drugs.
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper.queryWesternMedicinePrescriptions(parameter.getTenantId(), null, parameter.getPrescriptionType(),
                parameter.getPrescribingDepartmentId(), parameter.getPrescribingDoctorId(), parameter.getPatientId(),
                parameter.getPrescriptionClassifyType(), parameter.getDeliveryStatus(), parameter.getPaymentStatus());
        // PageInfo takes its total from the list: a PageHelper page list carries a query total,
        // while a plain list reports its own size.
        PageInfo<WesternMedicinePrescriptionsVo> pageInfo = new PageInfo(prescriptionsVos);
        List<PrescriptionHistoryVo> prescriptionHistoryVos = new ArrayList<>();
        if (!CollectionUtils.isEmpty(prescriptionsVos)) {
            // All outpatient numbers go into one admission query so each row finds its admission
            // in the map.
            List<String> outpatientNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getOutpatientNo).collect(Collectors.toList());
            QueryWrapper<AdmissionEntity> admissionEntityQueryWrapper = new QueryWrapper<>();
            admissionEntityQueryWrapper.eq("tenant_id", parameter.getTenantId());
            admissionEntityQueryWrapper.in("outpatient_no", outpatientNos);
            List<AdmissionEntity> admissionEntityList = admissionMapper.selectList(admissionEntityQueryWrapper);
            // toMap throws IllegalStateException if two admissions share an outpatient number.
            Map<String, AdmissionEntity> admissionEntityMap = admissionEntityList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));
            for (WesternMedicinePrescriptionsVo prescriptions : prescriptionsVos) {
                String outpatientNo = prescriptions.getOutpatientNo();
                // Settlement method stays 0 when the prescription has no order or payment.
                Integer settlementMethod = 0;
                if (StringUtils.isNotBlank(outpatientNo)) {
                    // For each prescription its orders are read and the first order's pay order
                    // number selects the payment, whose first row supplies the settlement method;
                    // this costs up to two queries per row.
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

                // Taboo text becomes lists before the copy, so the history row receives the list
                // form.
                prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
                prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
                prescriptions.setMedicationTaboo(null);
                prescriptions.setMedicationTabooCode(null);
                BeanUtils.copyProperties(prescriptions, prescriptionHistoryVo);
                AdmissionEntity admissionEntity = admissionEntityMap.get(prescriptions.getOutpatientNo());
                // An admission is expected for every listed prescription; the row takes its
                // hospital name.
                prescriptionHistoryVo.setHospitalName(admissionEntity.getHospitalName());
                // The settlement method is written as text on every drug of the prescription, so 0
                // becomes "0".
                for (WesternMedicineDrugsVo westernMedicineDrugsVo : prescriptions.getDrugList()) {
                    westernMedicineDrugsVo.setSettlementMethod(settlementMethod + "");
                }

                // Diagnoses are read per admission, and only the DIAGNOSIS-type group is attached.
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

        // current and size come from the request and are echoed back with the total and page
        // count.
        PageResult<PrescriptionHistoryVo> pageResult = new PageResult<>(parameter.getCurrent(), parameter.getSize());
        // The long total is converted to int through its text form.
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
        // Fills each drug's actualInventory from the warehouse that the prescription's outbound
        // entry used. Prescriptions with no outbound entry or no drugs are skipped; a non-200
        // stock reply is passed to ExceptionUtils.createException.
        for (WesternMedicinePrescriptionsVo n : list) {
            SysEasyEntity esEntity = new SysEasyEntity();
            esEntity.setId(n.getPrescriptionNo());
            // The outbound entry is looked up by prescription number; a reply code other than
            // "200" skips this prescription.
            ResponseData data1 = sysServiceFeign.sysDrugPharmacyOutSelectByPrescriptionId(esEntity);
            if (!"200".equals(data1.getCode())) {
                continue;
            }
            // The reply data is turned into a JSON object so outboundWarehouse can be read.
            JSONObject prescriptionJson = JSONObject.parseObject(JSONObject.toJSONString(data1.getData()), JSONObject.class);
            List<WesternMedicineDrugsVo> drugList = n.getDrugList();
            if (CollectionUtils.isEmpty(drugList)) {
                continue;
            }
            List<String> drugIds = drugList.stream().distinct().map(WesternMedicineDrugsVo::getDrugNo).collect(Collectors.toList());
            SysEasyEntity sysEasyEntity = new SysEasyEntity();
            sysEasyEntity.setIds(drugIds.toArray(new String[drugIds.size()]));
            // Stock is read from the outbound warehouse of this prescription, not from the drug
            // rows' pharmacy ids.
            sysEasyEntity.setWarehouse(prescriptionJson.get("outboundWarehouse").toString());
            ResponseData data = sysServiceFeign.sysDrugPharmacyOutSearchByIds(sysEasyEntity, tenantId.toString());
            ExceptionUtils.createException(log, !"200".equals(data.getCode()), data.getCode(), data.getMsg());
            List<SysDrugPharmacySimpleVo> voList = JSONObject.parseArray(JSONObject.toJSONString(data.getData()), SysDrugPharmacySimpleVo.class);
            // Grouped by drug id; a drug with several stock rows takes the first one's
            // actualInventory, and a drug with none keeps its current value.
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


    /**
     * 处方归档
     */
    @Override
    public Integer prescriptionArchiving(OutpatientInfomationDto parameter) {
        // Archives every normal prescription of one visit with one bulk status update, then sends
        // a snapshot per archived prescription and writes an archiving record for each. Returns
        // the number of rows updated.
        QueryWrapper<OutPrescription> query = new QueryWrapper<>();
        query.eq("tenant_id",parameter.getTenantId());
        query.eq("outpatient_no",parameter.getOutpatientNo());
        query.eq("prescription_status", PrescriptionStatusEnum.STATUS_NORMAL.getValue());
        // The list is read before the update, while the rows still match normal status, because
        // afterwards the same query would find none.
        List<OutPrescription> prescriptionList = outPrescriptionMapper.selectList(query);

        OutPrescription outPrescription = new OutPrescription();
        outPrescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_FILE.getValue());
        outPrescription.setUpdateId(parameter.getOperatorId());
        // The same query drives the bulk update, writing the filed status and updater to all
        // matching rows at once.
        int updateSize = outPrescriptionMapper.update(outPrescription,query);

        try{
            // Snapshots are sent only when something was updated; one try covers the whole loop,
            // so a failure stops the remaining snapshots but not the records below.
            if(updateSize > 0) for(OutPrescription archived : prescriptionList){
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patient = new PatientEntity();
                OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getId, archived.getId()));
                outPrescription1.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_FILE.getValue());
                outPrescription1.setUpdateId(parameter.getOperatorId());
                patient.setId(outPrescription1.getPatientId());
                List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
                WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
                BeanUtils.copyProperties(outPrescription1,prescriptionsVo);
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

                if(insurancePrescriptionType != null){
                    switch (insurancePrescriptionType){
                        case 1:
                            prescriptionsVo.setInsurancePrescriptionTypeName("普通处方"); //医保处方类型(1普通处方2门诊慢特病处方)
                            break;
                        case 2:
                            prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方"); //医保处方类型(1普通处方2门诊慢特病处方)
                            break;
                    }
                }

                if(isInsurancePrescription != null){
                    switch (isInsurancePrescription){
                        case 1:
                            prescriptionsVo.setIsInsurancePrescriptionName("否"); //是否为医保处方(1否2是)
                            break;
                        case 2:
                            prescriptionsVo.setIsInsurancePrescriptionName("是"); //是否为医保处方(1否2是)
                            break;
                    }
                }

                if(isDecoction != null){
                    switch (isDecoction){
                        case 1:
                            prescriptionsVo.setIsDecoctionName("否"); //是否煎煮(1否2是)
                            break;
                        case 2:
                            prescriptionsVo.setIsDecoctionName("是"); //是否煎煮(1否2是)
                            break;
                    }
                }

                if(pharmacy != null){
                    switch (pharmacy){
                        case 1:
                            prescriptionsVo.setPharmacyName("院内"); //取药药房(1.院内 2.院外)
                            break;
                        case 2:
                            prescriptionsVo.setPharmacyName("院外"); //取药药房(1.院内 2.院外)
                            break;
                    }
                }

                if(prescriptionAuditStatus != null){
                    switch (prescriptionAuditStatus){
                        case 1:
                            prescriptionsVo.setPrescriptionAuditStatusName("通过"); // 1通过  2不通过
                            break;
                        case 2:
                            prescriptionsVo.setPrescriptionAuditStatusName("不通过"); //1通过  2不通过
                            break;
                    }
                }

                if(StringUtil.isNotBlank(source)){
                    switch (source){
                        case "1":
                            prescriptionsVo.setSourceName("线下"); //处方来源(1线下 2线上)
                            break;
                        case "2":
                            prescriptionsVo.setSourceName("线上"); //处方来源(1线下 2线上)
                            break;
                    }
                }

                prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));

                if(rationalMedicationStatus != null){
                    switch (rationalMedicationStatus){
                        case 1:
                            prescriptionsVo.setRationalMedicationStatusName("合理"); // 1合理,   2不合理
                            break;
                        case 2:
                            prescriptionsVo.setRationalMedicationStatusName("不合理"); //1合理,   2不合理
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
                        logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + throwable);
                    }
                }, 5*1000L, 1, uuid);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Records are written for every prescription read earlier, regardless of the update count.
        for(OutPrescription prescription : prescriptionList) {
            insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_ARCHIVING, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
        }
        return updateSize;
    }


    @Override
    public ResponseData<PageResult<QueryOutMedicationListVo>> queryOutMedicationList(QueryOutMedicationListDto parameter) {
        // Paging is required: a missing page number or size returns an error.
        if (parameter.getCurrent() == null || parameter.getSize() == null) {
            return ResponseData.error("页码不能为空");
        }
        // Date-only bounds become whole-day ranges, start at 00:00:00 and end at 23:59:59; they
        // are widened only when both are present.
        if (!StringUtil.isEmpty(parameter.getStarTime()) && !StringUtil.isEmpty(parameter.getEndTime())) {
            parameter.setStarTime(parameter.getStarTime() + " 00:00:00");
            parameter.setEndTime(parameter.getEndTime() + " 23:59:59");
        }
        // PageHelper.startPage applies to the next query on this thread, which must stay the
        // mapper call that follows.
        PageHelper.startPage(parameter.getCurrent(), parameter.getSize());
        List<QueryOutMedicationListVo> queryOutMedicationList = outPrescriptionMapper.queryOutMedicationList(parameter);
        PageInfo<QueryOutMedicationListVo> pageInfo = new PageInfo<>(queryOutMedicationList);
        PageResult<QueryOutMedicationListVo> pageResult = new PageResult<>(parameter.getCurrent(), parameter.getSize());
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());
        pageResult.setRecords(queryOutMedicationList);
        pageResult.setCurrent(parameter.getCurrent());
        pageResult.setSize(parameter.getSize());
        return ResponseData.success(pageResult);
    }


    @Override
    public ResponseData<QueryOutpatientDispensedVo>  queryOutpatientDispensed(QueryOutMedicationListDto parameter) {
        // Same whole-day widening as in queryOutMedicationList.
        if(!StringUtil.isEmpty(parameter.getStarTime()) && !StringUtil.isEmpty(parameter.getEndTime())){
            parameter.setStarTime(parameter.getStarTime() + " 00:00:00");
            parameter.setEndTime(parameter.getEndTime() + " 23:59:59");
        }
        // Delivery status is cleared so the counts cover every delivery state.
        parameter.setDeliveryStatus(null);
        QueryOutpatientDispensedVo queryOutpatientDispensed = outPrescriptionMapper.queryOutpatientDispensed(parameter);
        // With no row from the mapper, all three counts are reported as zero.
        if(queryOutpatientDispensed == null){
            queryOutpatientDispensed = new QueryOutpatientDispensedVo();
            queryOutpatientDispensed.setMedicationIssued(0);
            queryOutpatientDispensed.setPendingMedication(0);
            queryOutpatientDispensed.setPendingPayment(0);
        }
        return ResponseData.success(queryOutpatientDispensed);
    }


    @Override
    public ResponseData<List<QueryMedicationVo>> queryMedicationDetails(OutpatientInfomationDto parameter) {

        // Lists medication details for a visit; every row starts with recipe type "1", and rows of
        // source "2" ask onlinePresUrl for their orderType.
        List<QueryMedicationVo> medicationVos=outPrescriptionMapper.queryMedicationDetails(parameter);

        medicationVos.forEach(medicationVo->{
            medicationVo.setMedicationTabooList(JSON.parseArray(medicationVo.getMedicationTaboo(),String.class));
            medicationVo.setMedicationTabooCodeList(JSON.parseArray(medicationVo.getMedicationTabooCode(), String.class));
            medicationVo.setMedicationTaboo(null);
            medicationVo.setMedicationTabooCode(null);
            medicationVo.setRecipeType("1");
            // One HTTP call per online row, sent with mainId and type "system"; any failure leaves
            // recipeType at "1".
            if("2".equals(medicationVo.getSource())){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mainId", medicationVo.getMainId());
                    jsonObject.put("type", "system");
                    String result = HttpKit.jsonPost(onlinePresUrl, jsonObject.toJSONString());
                    JSONObject resultJson = JSONObject.parseObject(result, JSONObject.class);
                    JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(resultJson.get("data")), JSONObject.class);
                    // orderType becomes text through String.valueOf, so a missing value gives
                    // "null".
                    medicationVo.setRecipeType(String.valueOf(dataJson.get("orderType")));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
        return ResponseData.success(medicationVos);
    }


    /**
     * 调用物资出库保存接口，成功后记录门诊号与出库单的关联
     * @return {@link ResponseData}
     */
    public ResponseData exportRevenue(OutTreatmentDfmResVo dto){
        // The material outbound uses warehouse "3", department "6" and method "1", timed now.
        SysMaterialInventoryOutSaveDto sysMaterialInventoryOutSaveDto = new SysMaterialInventoryOutSaveDto();
        sysMaterialInventoryOutSaveDto.setOutboundWarehouse("3");
        sysMaterialInventoryOutSaveDto.setDepartmentId("6");
        sysMaterialInventoryOutSaveDto.setOutboundTime(new Date());
        sysMaterialInventoryOutSaveDto.setOutboundMethod("1");
        // Treatment items are copied into the material outbound list by matching property names.
        List<SysMaterialInventoryOutPrescriptionSaveDto> list = BeanUtil.copyList(dto.getList(), SysMaterialInventoryOutPrescriptionSaveDto.class);
        sysMaterialInventoryOutSaveDto.setPrescripList(list);
        sysMaterialInventoryOutSaveDto.setOutpatientNo(dto.getOutpatientNo());
        ResponseData responseData = sysServiceFeign.sysMaterialInventoryOutSave(sysMaterialInventoryOutSaveDto);
        // Only a "200" reply records the link from outpatient number to the new outbound id; the
        // reply is returned either way so callers can check it.
        if("200".equals(responseData.getCode())){
            SysMaterialInventoryOutEntity data = JSONObject.parseObject(JSONObject.toJSONString(responseData.getData()), SysMaterialInventoryOutEntity.class);
            OutItemMaterialRelationEntity outItemMaterialRelationEntity = new OutItemMaterialRelationEntity();
            outItemMaterialRelationEntity.setOutpatientNo(dto.getOutpatientNo());
            outItemMaterialRelationEntity.setInventoryId(data.getId());
            outItemMaterialRelationMapper.insert(outItemMaterialRelationEntity);
        }
        return responseData;
    }


    /**
     * 发药
     *
     * @param parameter 查询条件
     * @return 发药结果
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResponseData<String> dispenseMedicine(OutPrescriptionDto parameter) {
        //查询处方信息
        QueryWrapper<OutPrescription> query = new QueryWrapper<>();
        // Marks a paid prescription as dispensed and confirms its stock outbound. Checks run first
        // and return error responses; once writes begin, failures throw RunDisplayException, which
        // rolls back the transaction.
        query.eq("tenant_id", parameter.getTenantId());
        query.eq("prescription_no", parameter.getPrescriptionNo());
        // Normal and filed prescriptions can both be dispensed.
        query.in("prescription_status", Arrays.asList(
                PrescriptionStatusEnum.STATUS_NORMAL.getValue(),
                PrescriptionStatusEnum.STATUS_FILE.getValue()));
        OutPrescription prescription = outPrescriptionMapper.selectOne(query);
        if (prescription == null) {
            return ResponseData.error("查询不到处方！");
        }
        // Without the inventory number assigned at save time there is no outbound to confirm.
        if (StringUtils.isEmpty(prescription.getLnventoryNumber())) {
            return ResponseData.error("库存编号缺失，无法发药！");
        }
        //查询订单信息
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no", prescription.getPrescriptionNo());
        // selectOne expects a single normal order for the prescription.
        OutOrder order = outOrderMapper.selectOne(queryWrapper);

        if (order == null) {
            return ResponseData.error("找不到订单!");
        }

        //判断是否能够发药
        if (!order.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_COMPLETED.getValue())) {
            // Only a completed payment allows dispensing.
            return ResponseData.error("未收费，不能发药!");
        }

        //查询出订单的收费记录
        QueryWrapper<OutOrderPaymentRecord> outOrderPaymentRecordQueryWrapper = new QueryWrapper<>();
        // The matching payment record is the normal PAYMENT-type record for this pay order number
        // and order number.
        outOrderPaymentRecordQueryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentRecordQueryWrapper.eq("operation_type", OperationTypeEnum.PAYMENT.getValue());
        outOrderPaymentRecordQueryWrapper.eq("pay_order_no", order.getPayOrderNo());
        outOrderPaymentRecordQueryWrapper.eq("order_no", order.getOrderNo());
        OutOrderPaymentRecord outOrderPaymentRecord = this.outOrderPaymentRecordMapper.selectOne(outOrderPaymentRecordQueryWrapper);

        if (outOrderPaymentRecord == null) {
            return ResponseData.error("找不到支付记录！");
        }
        // Online prescriptions are reported as FINISH through hisManage first; an unsuccessful
        // reply returns before any local change.
        if (SourceEnum.ONLINE.getValue().equals(prescription.getSource())) {
            ResponseData onlineBaseData = this.hisManage.onlinePresDispenseMedicine(prescription, DrugMainStatusEnum.FINISH.getValue());
            if (!onlineBaseData.isSuccess()) {
                return onlineBaseData;
            }
        }

        //将订单的配送状态变为已发药
        order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_SENT.getValue());

        //填入发药时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Dispense time is stored as text in yyyy-MM-dd HH:mm:ss form.
        order.setDispenseDateTime(format.format(new Date()));
        // Zero rows updated throws, which rolls back the transaction.
        int updateOrder = this.outOrderMapper.updateById(order);
        if (updateOrder == 0) {
            throw new RunDisplayException("变更订单信息失败");
        }

        //将订单的记录配送状态变为已发药
        outOrderPaymentRecord.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_SENT.getValue());
        // The payment record gets the same delivery status and also throws when no row is updated.
        int updatePaymentRecord = this.outOrderPaymentRecordMapper.updateById(outOrderPaymentRecord);
        if (updatePaymentRecord == 0) {
            throw new RunDisplayException("变更记录信息失败");
        }

        // The payment snapshot is best effort: any exception while building or sending it is
        // printed and dispensing continues.
        try {

            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();

            //查询订单缴费表
            OutOrderPayment outOrderPayment = new OutOrderPayment();
            // The first payment row for the pay order number heads the message; without one an
            // empty payment object is used.
            List<OutOrderPayment> outOrderPayments = this.outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                    .eq(OutOrderPayment::getPayOrderNo, order.getPayOrderNo()));
            if (outOrderPayments.size() > 0) {
                outOrderPayment = outOrderPayments.get(0);
            }

            List<OutOrderPayment> paymentList = new ArrayList<>();
            List<OutOrder> outOrderList = new ArrayList<>();
            List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();

            //放入对应集合
            outOrderList.add(order);
            outOrderPaymentRecords.add(outOrderPaymentRecord);


            //订单状态
            for (OutOrder outOrder : outOrderList) {
                //来源翻译
                String orderSource = outOrder.getSource() != null ? outOrder.getSource() : "";
                // These display translations overwrite fields of the already saved order object,
                // so they must stay after the updateById calls; source "1" becomes the online text
                // and "2" the offline text.
                switch (orderSource) {
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;

                }

                //订单状态翻译
                Integer orderStatus = outOrder.getStatus();
                // Switching on the Integer status unboxes it; the status names only go into the
                // message.
                switch (orderStatus) {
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
                // Enum lookups supply the payment and delivery status names; a null delivery
                // status is looked up as 0.
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus() != null ? outOrder.getDeliveryStatus() : 0).getDesc());
            }


            //支付记录状态
            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                Integer recordStatus = record.getStatus();
                switch (recordStatus) {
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

                // Payment method and status names are looked up directly; delivery, insurance type
                // and settlement names only when the value is present.
                record.setPaymentMethodName(PaymentMethodEnum.getValueEnum(record.getPaymentMethod()).getDesc());
                record.setPaymentStatusName(PaymentStatusEnum.getValueEnum(record.getPaymentStatus()).getDesc());
                if (record.getDeliveryStatus() != null) {
                    record.setDeliveryStatusName((DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc()));
                }
                if (record.getMedicalInsuranceType() != null) {
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                if (record.getSettlementMethod() != null) {
                    record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                }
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

            //封装三级结构
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            // The message nests the payment, then its orders and payment records, under one
            // patient entity.
            outOrderPayment.setOrderList(outOrderList);
            paymentList.add(outOrderPayment);
            patientEntity.setPaymentList(paymentList);

            //缴费表无id时按订单号补全id
            if (outOrderPayment.getId() == null) {
                //根据订单号获取订单缴费表记录
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if (StringUtils.isNotBlank(payOrderNo)) {
                    List<OutOrderPayment> outOrderPayments1 = this.outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                            .eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if (outOrderPayments1.size() > 0) {
                        outOrderPayment.setId(outOrderPayments1.get(0).getId());
                    }
                }
            }

            // msg names this method and the payment id, for example
            // OutPrescriptionServiceImpl.dispenseMedicine-42.
            patientEntity.setMsg("OutPrescriptionServiceImpl.dispenseMedicine" + "-" + outOrderPayment.getId());
            list.add(patientEntity);

            String uuid = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(list);
            // Payment snapshots go to the patient payment topic with TAG4.
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送异步消息-患者]失败 \n" + throwable);
                }
            }, 5000L, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }

        //确认出库
        outPrescriptionDrugService.confirmOutbound(prescription.getLnventoryNumber(), parameter.getTenantId(), parameter);
        // Stock outbound was confirmed just before, using the prescription's inventory number; the
        // dispense record is written last.
        log.debug("发药-->>发药结束");
        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.DISPENSE_MEDICINE, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
        return ResponseData.success("发药完成！");
    }


    /**
     * 出库服务  退药
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResponseData<String> withdrawalOfMedication(OutPrescriptionDto parameter) {

        //根据处方号和租户查询处方信息
        QueryWrapper<OutPrescription> query = new QueryWrapper<OutPrescription>();
        // Reverses a dispense: checks prescription, admission, drugs, order and payment record,
        // sets both delivery statuses to refunded, sends a payment snapshot, returns stock,
        // withdraws the rational drug use submission and records the withdrawal.
        query.eq("tenant_id", parameter.getTenantId());
        query.eq("prescription_no", parameter.getPrescriptionNo());
        // As in dispensing, normal and filed prescriptions qualify.
        query.in("prescription_status", Arrays.asList(PrescriptionStatusEnum.STATUS_NORMAL.getValue(), PrescriptionStatusEnum.STATUS_FILE.getValue()));
        OutPrescription prescription = outPrescriptionMapper.selectOne(query);
        if (prescription == null) {
            return ResponseData.error("查询不到处方！");
        }
        // The inventory number identifies the outbound whose stock goes back.
        if (StringUtils.isEmpty(prescription.getLnventoryNumber())) {
            return ResponseData.error("库存编号缺失，无法发药！");
        }
        //门诊挂号记录
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<AdmissionEntity>();
        queryAdmissionEntity.eq("outpatient_no",prescription.getOutpatientNo());
        // The admission is required by deleteRationDrugUse at the end.
        AdmissionEntity admissionEntity =admissionMapper.selectOne(queryAdmissionEntity);
        log.debug("退药-->查询门诊记录:{}", JSON.toJSONString(admissionEntity));
        if (ObjectUtils.isEmpty(admissionEntity)){
            throw new RunDisplayException("门诊记录查询失败");
        }
        //根据租户和处方号查询处方药品列表
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.
                queryPrescriptionDrugsByPresNo(prescription.getTenantId(), prescription.getPrescriptionNo());
        // Drug rows are loaded now because the rational drug use withdrawal needs them.
        if (CollectionUtils.isEmpty(outPrescriptionDrugs)) {
            return ResponseData.error("未查询到处方药品信息");
        }
        //查询处方对应的订单
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no", prescription.getPrescriptionNo());
        OutOrder order = outOrderMapper.selectOne(queryWrapper);
        if (order == null) {
            return ResponseData.error("找不到订单!");
        }
        // Only a delivery already marked as sent can be withdrawn.
        if (!order.getDeliveryStatus().equals(DeliveryStatusEnum.DELIVERY_SENT.getValue())) {
            return ResponseData.error("未发药，不能退药!");
        }
        QueryWrapper<OutOrderPaymentRecord> outOrderPaymentRecordQueryWrapper = new QueryWrapper<>();
        outOrderPaymentRecordQueryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentRecordQueryWrapper.eq("operation_type", OperationTypeEnum.PAYMENT.getValue());
        outOrderPaymentRecordQueryWrapper.eq("pay_order_no", order.getPayOrderNo());
        outOrderPaymentRecordQueryWrapper.eq("order_no", order.getOrderNo());
        OutOrderPaymentRecord outOrderPaymentRecord = outOrderPaymentRecordMapper.selectOne(outOrderPaymentRecordQueryWrapper);
        if (outOrderPaymentRecord == null) {
            return ResponseData.error("找不到支付记录！");
        }
        // Writes follow the same order as dispensing, order first and then payment record, each
        // throwing when no row changes.
        order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REFUNDED.getValue());
        int updateOrder = outOrderMapper.updateById(order);
        if (updateOrder == 0) {
            throw new RunDisplayException("变更订单信息失败");
        }
        outOrderPaymentRecord.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REFUNDED.getValue());
        int updatePaymentRecord = outOrderPaymentRecordMapper.updateById(outOrderPaymentRecord);
        if (updatePaymentRecord == 0) {
            throw new RunDisplayException("变更记录信息失败");
        }
        // Same best-effort payment snapshot as dispenseMedicine, labelled with this method's name
        // in msg.
        try {
            //异步发送患者支付消息
            List<PatientEntity> list = new ArrayList();
            PatientEntity patientEntity = new PatientEntity();
            // 支付记录
            OutOrderPayment outOrderPayment = new OutOrderPayment();
            List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                    .eq(OutOrderPayment::getPayOrderNo, order.getPayOrderNo()));
            if(outOrderPayments.size()>0){
                outOrderPayment = outOrderPayments.get(0);
            }
            List<OutOrderPayment> paymentList = new ArrayList();
            // 订单列表
            List<OutOrder> outOrderList = new ArrayList();
            // 支付记录列表
            List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList();
            outOrderList.add(order);
            outOrderPaymentRecords.add(outOrderPaymentRecord);
            //设置订单显示名称
            for (OutOrder outOrder : outOrderList) {
                //订单渠道
                switch (outOrder.getSource() != null ? outOrder.getSource() : "") {
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;
                }
                //订单状态
                switch (outOrder.getStatus()) {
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

                //支付状态
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());
                //发药状态
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus()!=null?outOrder.getDeliveryStatus():0).getDesc());
            }
            //设置支付记录显示名称
            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                switch (record.getStatus()) {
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
                //发药状态
                if (record.getDeliveryStatus() != null) {
                    record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                }
                //医保类型
                if (record.getMedicalInsuranceType() != null) {
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                //结算方式
                if (record.getSettlementMethod() != null) {
                    record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                }
                //支付类型 { '1': '在线支付', '2': '线下支付' }
                switch (record.getPaymentType()) {
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }
                //操作类型 1支付 2退款
                switch (record.getOperationType()) {
                    case 1:
                        record.setOperationTypeName("支付");
                        break;
                    case 2:
                        record.setOperationTypeName("退款");
                }

            }
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            outOrderPayment.setOrderList(outOrderList);
            paymentList.add(outOrderPayment);
            patientEntity.setPaymentList(paymentList);
            //msg存入调用方法+支付表id，缺少支付表id时按支付单号补查
            if(outOrderPayment.getId() == null){
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if(StringUtils.isNotBlank(payOrderNo)){
                    List<OutOrderPayment> outOrderPayments1 = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                            .eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if(outOrderPayments1.size()>0){
                        outOrderPayment.setId(outOrderPayments1.get(0).getId());
                    }
                }
            }
            patientEntity.setMsg("OutPrescriptionServiceImpl.withdrawalOfMedication-"+outOrderPayment.getId());
            list.add(patientEntity);
            String uuid = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(list);
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送异步消息-患者]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //回退库存
        outPrescriptionDrugService.confirmOutack(prescription.getLnventoryNumber(), parameter.getTenantId(), parameter);
        // Stock goes back through confirmOutack before the rational drug use withdrawal, which
        // catches its own failures.
        log.debug("退药-->>库存结束");
        deleteRationDrugUse(prescription, outPrescriptionDrugs,admissionEntity);
        //写入处方操作记录 退药
        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.WITHDRAWAL_OF_MEDICATION, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
        //返回结果
        return ResponseData.success("退药完成！");
    }


    /**
     * 查询待发药信息
     */
    @Override
    public ResponseData<List<WesternMedicinePrescriptionVo>> queryWesternMedicine(QueryWesternMedicinePrescriptionDto parameter) {
        // Forces payment status to completed on the dto, so only paid prescriptions are listed as
        // waiting to be dispensed.
        parameter.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        List<WesternMedicinePrescriptionVo> westernMedicine = outPrescriptionMapper.queryWesternMedicine(parameter);
        for (WesternMedicinePrescriptionVo record : westernMedicine) {
            //名称脱敏
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            // Patient names are masked by HyposensitizationUtil before leaving the service.
            record.setPatientName(patientName);
        }
        return ResponseData.success(westernMedicine);
    }


    /**
     * Gathers print data for a visit's non-refunded prescriptions: the admission with a fee type
     * name, each prescription with diagnosis from its first drug, and the visit's DIAGNOSIS-type
     * diagnoses. No prescriptions or no admission throws RunDisplayException.
     */
    @Override
    public ResponseData<QueryPrescriptionPrintingDataVo> queryPrescriptionPrintingData(OutPrescriptionDto parameter) {
        //查询门诊未退费处方
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper.queryNotRefundWesternMedicinePrescriptions(parameter.getTenantId(), parameter.getOutpatientNo(), parameter.getPrescriptionType(), null, null, null, null, null, null);
        if (CollectionUtils.isEmpty(prescriptionsVos)) {
            throw new RunDisplayException("处方查询失败");
        }
        //查询就诊人信息
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<AdmissionEntity>();
        queryAdmissionEntity.eq("outpatient_no", parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            throw new RunDisplayException("门诊记录查询失败");
        }
        // A null medical type counts as "1"; the value is parsed as an integer to pick the
        // settlement method description.
        admissionEntity.setMedicalFeeType(SettlementMethodEnum.getDesc(new Integer(Objects.isNull(admissionEntity.getMedicalType())?"1":admissionEntity.getMedicalType())));
        //查询就诊疾病信息
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(parameter.getTenantId(), admissionEntity.getPatientId(), admissionEntity.getOutpatientNo());
        //封装多个处方
        QueryPrescriptionPrintingDataVo queryPrescriptionPrintingDataVo = new QueryPrescriptionPrintingDataVo();
        BeanUtils.copyProperties(prescriptionsVos, queryPrescriptionPrintingDataVo);
        queryPrescriptionPrintingDataVo.setAdmissionEntity(admissionEntity);
        queryPrescriptionPrintingDataVo.setPrescriptionsVos(prescriptionsVos);
        //处方下刷出药品疾病
        for (WesternMedicinePrescriptionsVo vo : queryPrescriptionPrintingDataVo.getPrescriptionsVos()) {
            // Prescriptions without drugs keep their own diagnosis fields.
            if (vo.getDrugList() == null || vo.getDrugList().isEmpty()) {
                continue;
            }
            // The first drug's diagnosis code and name are copied to the prescription.
            WesternMedicineDrugsVo drug = vo.getDrugList().get(0);
            vo.setDiagCode(drug.getDiagCode());
            vo.setDiagName(drug.getDiagName());
        }
        //封装疾病相关信息
        if (!CollectionUtils.isEmpty(outMedicalRecordDiagnoses)) {
            Map<Integer, List<Out_DiagnosisDto>> diagnosisDtoMap = OutMedicalDiagnosisTypeEnum.getDiagnosisListMap(outMedicalRecordDiagnoses);
            queryPrescriptionPrintingDataVo.setDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
        }
        //支付状态和发药状态都为空时  总计设置成0
        for (WesternMedicinePrescriptionsVo vo : queryPrescriptionPrintingDataVo.getPrescriptionsVos()) {
            // Prescriptions with no order status print zero prescription and drug totals; drug
            // line amounts are left as they are.
            if (vo.getPaymentStatus() == null && vo.getDeliveryStatus() == null) {
                vo.setTotalPrescriptionAmount(BigDecimal.ZERO);
                vo.setTotalDrugsAmount(BigDecimal.ZERO);
            }
        }
        return ResponseData.success(queryPrescriptionPrintingDataVo);
    }


    //新增处方记录日志
    @Async
    public void insertOutPrescriptionRecord(String prescriptionNo, OutPrescriptionRecordEnum outPrescriptionRecordEnum, Integer tenantId, String operator, Integer operatorId) {

        // Builds the operation record from the enum: its operation description fills both remark
        // and result, its desc the description, and the operator is also recorded as inspector.
        // Spring applies @Async only to calls through the proxy, so calls from this class's own
        // methods run synchronously on the caller's thread and inside its transaction.
        OutPrescriptionRecordDto outPrescriptionRecordDto = new OutPrescriptionRecordDto();
        outPrescriptionRecordDto.setOperationRemark(outPrescriptionRecordEnum.getOperationDescription());
        outPrescriptionRecordDto.setInspect(operator);
        outPrescriptionRecordDto.setInspectId(operatorId);
        outPrescriptionRecordDto.setOperationCode(outPrescriptionRecordEnum.getValue());
        outPrescriptionRecordDto.setTenantId(tenantId);
        outPrescriptionRecordDto.setPrescriptionNo(prescriptionNo);
        outPrescriptionRecordDto.setOperator(operator);
        outPrescriptionRecordDto.setOperatorId(operatorId);
        //操作描述
        outPrescriptionRecordDto.setOperationDescription(outPrescriptionRecordEnum.getDesc());
        // 操作结果
        outPrescriptionRecordDto.setOperationResult(outPrescriptionRecordEnum.getOperationDescription());
        outPrescriptionRecordService.insertOutPrescriptionRecord(outPrescriptionRecordDto);

    }


    /**
     * 获取药品信息
     *
     * @param parameter         请求参数
     * @param inventoryFlag     是否校验库存
     */
    private void obtainingDrugInformation(SavePrescriptionDto parameter,Boolean inventoryFlag) {
        // Prices the dto's drugs and checks stock in place: it fetches catalogue or pharmacy data,
        // validates drug properties and record counts, and writes manufacturer, prices, totals,
        // codes and drug type onto each drug dto. Every problem throws RunDisplayException.
        ResponseData responseData = new ResponseData();
        String isVirtual = parameter.getIsVirtual();
        // Distinct drug numbers; the count check below compares this size with the number of
        // records returned.
        List<String> ids = parameter.getDrugList().stream().map(SavePrescriptionDrugsDto::getDrugNo).distinct().collect(Collectors.toList());
        //按处方分类类型查询药品信息
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.PUSH.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.THIRD.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())
        ) {
            SysEasyEntity entity = new SysEasyEntity();
            entity.setIds(ids.toArray(new String[ids.size()]));
            // The warehouse is the first drug's pharmacy id and is used for the whole list.
            entity.setWarehouse(parameter.getDrugList().get(0).getPharmacyId());
            // && binds tighter than ||, so catalogue data is used when isVirtual is "Y" or the
            // type is DUAL, and pharmacy stock data for the warehouse otherwise.
            if (null != isVirtual && isVirtual.equals("Y") || PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
                responseData = sysServiceFeign.sysDrugSearchByIds(ids, String.valueOf(parameter.getTenantId()));
            } else {
                responseData = sysServiceFeign.sysDrugPharmacyOutSearchByIds(entity, String.valueOf(parameter.getTenantId()));
            }
            // For these four classify types a null or unsuccessful reply throws.
            if (null == responseData || !responseData.isSuccess()) {
                log.error("查询返回异常，查询:{},返回:{}", ids, JSON.toJSONString(responseData));
                throw new RunDisplayException("药品服务信息查询异常！");
            }
        }
        if (PrescriptionClassifyTypeEnum.ONESELF.getValue().equals(parameter.getPrescriptionClassifyType())) {
            // ONESELF drugs are read from the catalogue by id through sysDrugDrugIds.
            responseData = sysServiceFeign.sysDrugDrugIds(ids, String.valueOf(parameter.getTenantId()));
        }

        List<SysDrugPharmacySimpleVo> data = null;

        //以SysDrugEntity获取数据
        if (null != isVirtual && isVirtual.equals("Y")) {
            // Virtual prescriptions get catalogue entities, copied into the pharmacy view shape
            // with the catalogue id as drugsId so the rest of the method treats both sources
            // alike.
            List<SysDrugEntity> sysDrugEntities = JSON.parseArray(JSON.toJSONString(responseData.getData()), SysDrugEntity.class);
            data = sysDrugEntities.stream().map(drug -> {
                SysDrugPharmacySimpleVo sysDrugPharmacySimpleVo1 = new SysDrugPharmacySimpleVo();
                BeanUtils.copyProperties(drug, sysDrugPharmacySimpleVo1);
                sysDrugPharmacySimpleVo1.setDrugsId(drug.getId());
                return sysDrugPharmacySimpleVo1;
            }).collect(Collectors.toList());
        } else {
            //以SysDrugPharmacySimpleVo 获取数据
            data = JSON.parseArray(JSON.toJSONString(responseData.getData()), SysDrugPharmacySimpleVo.class);
        }
        // The count check is skipped when isVirtual holds anything other than "N"; otherwise each
        // distinct drug number must have one record. Example: three distinct drugs but two records
        // throws the partial-information error.
        if ((null != isVirtual && !"N".equals(isVirtual)) || ids.size() == data.size()) {

            //校验药品性质
            checkDrugProperties(data);

            //获取频次数据
            Map<String, SysDictValueVo> sysDrugFrequencyMap = new HashMap<>();
            //判断处方类型
            if (PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(parameter.getPrescriptionType())) {
                // Frequencies are loaded only for western medicine; other types keep an empty map,
                // so their frequencyRate stays null.
                SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                sysDictValueDTO.setType("we_medicine_frequency");
                sysDictValueDTO.setCurrent(1);
                sysDictValueDTO.setSize(-1);
                ResponseData<Page<SysDictValueVo>> sysDictValueVoResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, String.valueOf(parameter.getTenantId()));
                if (Objects.isNull(sysDictValueVoResponseData) || !sysDictValueVoResponseData.isSuccess()) {
                    log.error("频次查询返回异常，查询:{},返回:{}", JSON.toJSONString(sysDictValueDTO), JSON.toJSONString(sysDictValueVoResponseData));
                    throw new RunDisplayException("药品频次信息查询异常！");
                }
                List<SysDictValueVo> dictValueVoList = sysDictValueVoResponseData.getData().getRecords();
                if (CollectionUtils.isEmpty(dictValueVoList)) {
                    log.error("频次查询信息返回异常，查询:{},返回:{}", JSON.toJSONString(sysDictValueDTO), JSON.toJSONString(dictValueVoList));
                    throw new RunDisplayException("药品频次信息查询缺失！");
                }
                // Keyed by dictionary value; a drug's frequency code selects its entry, whose
                // remarks become frequencyRate.
                sysDrugFrequencyMap = dictValueVoList.stream().collect(Collectors.toMap(SysDictValueVo::getValue, Function.identity()));
            }

            //声明药品频次数据
            Map<String, SysDictValueVo> finalSysDrugFrequencyMap = sysDrugFrequencyMap;
            // 声明所有药品数据
            Map<String, SysDrugPharmacySimpleVo> sysDrugMap = data.stream().collect(Collectors.toMap(SysDrugPharmacySimpleVo::getDrugsId, Function.identity()));

            List<SavePrescriptionDrugsDto> drugList = parameter.getDrugList();

            //药品聚合
            Map<String, List<SavePrescriptionDrugsDto>> drugMap = drugList.stream().collect(Collectors.groupingBy(x -> x.getDrugNo()));

            // Each dto line is filled from the record for its drug number; a line whose drug has
            // no record throws.
            for (SavePrescriptionDrugsDto drugsDto : parameter.getDrugList()) {
                SysDrugPharmacySimpleVo sysDrugPharmacySimpleVo = sysDrugMap.get(drugsDto.getDrugNo());

                if (sysDrugPharmacySimpleVo == null) {
                    throw new RunDisplayException("药品信息缺失！");
                } else {
                    List<SavePrescriptionDrugsDto> savePrescriptionDrugsDtos = drugMap.get(drugsDto.getDrugNo());

                    // Stock is checked against the total across lines of the same drug. Example:
                    // lines of 2 and 3 need 5; quantities are truncated to int, so 2.5 counts as
                    // 2, and a null quantity counts as 0.
                    long quantity = savePrescriptionDrugsDtos.stream().mapToInt(n -> Objects.nonNull(n.getQuantity()) ? n.getQuantity().intValue() : 0).summaryStatistics().getSum();

                    //判断库存：虚拟处方、双通道处方、不校验库存或实际库存不少于总数量时通过
                    if (null != isVirtual && isVirtual.equals("Y") ||
                            PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())||
                            !inventoryFlag || sysDrugPharmacySimpleVo.getActualInventory().intValue() >= quantity) {

                        //校验药品类型
                        if (ObjectUtils.isEmpty(sysDrugPharmacySimpleVo.getDrugsType())) {
                            // A record without a drug type throws, since savePrescription splits
                            // prescriptions by this type.
                            throw new RunDisplayException("药品:" + sysDrugPharmacySimpleVo.getDrugsName() + "类型缺失,请重新开具！");
                        }

                        drugsDto.setManufacturer(sysDrugPharmacySimpleVo.getManufacturer());//厂商
                        // A frequency code missing from the dictionary leaves frequencyRate null.
                        drugsDto.setFrequencyRate(Objects.nonNull(finalSysDrugFrequencyMap.get(drugsDto.getFrequencyCode())) ? finalSysDrugFrequencyMap.get(drugsDto.getFrequencyCode()).getRemarks() : null);//频率
                        drugsDto.setInsuranceDrugCode(sysDrugPharmacySimpleVo.getMedicalInsuranceCode());//医保
                        drugsDto.setSpecification(sysDrugPharmacySimpleVo.getSpecifications());//规格
                        drugsDto.setDrugPriceAmount(sysDrugPharmacySimpleVo.getRetailPrice());//金额
                        // The line total is retail price times quantity.
                        drugsDto.setTotalDrugAmount(sysDrugPharmacySimpleVo.getRetailPrice().multiply(drugsDto.getQuantity()));
                        if (PrescriptionTypeEnum.TRADITIONAL_CHINESEMEDICINEDRINK.getValue().equals(parameter.getPrescriptionType())) {
                            // Decoction prescriptions also multiply by the number of doses and
                            // round half-up to two decimals. Example: price 1.25, quantity 10 and
                            // dosage 7 give 87.50.
                            drugsDto.setTotalDrugAmount(sysDrugPharmacySimpleVo.getRetailPrice().multiply(drugsDto.getQuantity()).multiply(new BigDecimal(parameter.getDosage())));
                            drugsDto.setTotalDrugAmount(drugsDto.getTotalDrugAmount().setScale(2, RoundingMode.HALF_UP));
                        }
                        drugsDto.setPurchasePrice(sysDrugPharmacySimpleVo.getPurchasePrice());//进货价
                        // The stock seen at pricing time is stored on the line.
                        drugsDto.setInventoryQuantity(sysDrugPharmacySimpleVo.getActualInventory());//总库存数量
                        drugsDto.setMedicalInsuranceCode(sysDrugPharmacySimpleVo.getMedicalInsuranceCode());//医保编码
                        drugsDto.setLevel(sysDrugPharmacySimpleVo.getLevel());//级别
                        drugsDto.setDrugsType(sysDrugPharmacySimpleVo.getDrugsType());//药品类型
                        drugsDto.setInternalCode(sysDrugPharmacySimpleVo.getInternalCode());//内部编码

                    } else {
                        // Stock is below this drug's total quantity across lines.
                        throw new RunDisplayException("药品:" + sysDrugPharmacySimpleVo.getDrugsName() + "库存不足,请重新开具！");
                    }
                }
            }
        } else {
            log.error("查询数量与返回数据量不匹配，查询:{},返回:{}", ids, JSON.toJSONString(responseData));
            throw new RunDisplayException("部分药品服务信息缺失！");
        }
    }


    /**
     * 校验药品性质
     *
     * @param remoteDrugList 远程请求药品
     */
    private void checkDrugProperties(List<SysDrugPharmacySimpleVo> remoteDrugList) {

        //药品性质判断
        List<String> drugProperties = remoteDrugList.stream().map(SysDrugPharmacySimpleVo::getDrugProperties).distinct().collect(Collectors.toList());

        //检验精二药品必须单处方
        if (drugProperties.contains(DrugPropertiesEnum.TWO_SPIRIT.getValue()) && drugProperties.size() > 1) {
            // The TWO_SPIRIT property must stand alone: properties TWO_SPIRIT plus any other
            // throw, while TWO_SPIRIT by itself passes.
            throw new RunDisplayException("药品性质【" + DrugPropertiesEnum.TWO_SPIRIT.getDesc() + "】,不能与其他性质的药品同时添加,请重新开具！");
        }

        //校验麻、精一类药品
        List<String> typeList = Arrays.asList(DrugPropertiesEnum.ONE_SPIRIT.getValue(), DrugPropertiesEnum.NARCOTIZE.getValue());
        // ONE_SPIRIT and NARCOTIZE may appear together but with no other property: both together
        // pass, ONE_SPIRIT plus any other property throws, and a list with neither passes.
        List<String> intersection = drugProperties.stream().filter(typeList::contains).collect(Collectors.toList());
        List<String> subtract = drugProperties.stream().filter(s -> !typeList.contains(s)).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(intersection) && !CollectionUtils.isEmpty(subtract)) {
            throw new RunDisplayException("其他性质的药品不能与药品性质为【" + DrugPropertiesEnum.ONE_SPIRIT.getDesc() + "," + DrugPropertiesEnum.NARCOTIZE.getDesc() + "】的药品同时开具!");
        }

    }


    /**
     * 装配更新处方对象
     *
     * @param parameter 参数对象
     * @param lnventoryNumber 处方盘点
     */
    private static void assembleUpdatePrescription(SavePrescriptionDto parameter, OutPrescription prescription, String lnventoryNumber) {
        // Only updater, pharmacy, warehouse, diagnosis, prescribing doctor and department and the
        // new inventory number change; patient, number, status and issue time keep their stored
        // values. The computed fields come from assemblyPrescriptionVariableParameters.
        prescription.setUpdateId(parameter.getOperatorId());
        prescription.setPharmacy(parameter.getPharmacy());
        prescription.setWarehouse(parameter.getWarehouse());
        prescription.setDiagCode(parameter.getDiagCode());
        prescription.setDiagName(parameter.getDiagName());
        prescription.setPrescribingDoctorId(parameter.getPrescribingDoctorId());
        prescription.setPrescribingDoctorName(parameter.getPrescribingDoctorName());
        prescription.setPrescribingDepartmentId(parameter.getPrescribingDepartmentId());
        prescription.setPrescribingDepartmentName(parameter.getPrescribingDepartmentName());
        // Classify types that deduct no stock write an empty inventory number here.
        prescription.setLnventoryNumber(lnventoryNumber);
        //装配处方可变参数
        assemblyPrescriptionVariableParameters(parameter, prescription);
    }


    /**
     * 装配新增处方对象
     *
     * @param parameter         通用参数对象
     * @param admissionEntity   挂号基础数据
     * @param prescriptionNo    新增处方号
     * @param lnventoryNumber 处方盘点
     * @return 新增对象
     */
    private static OutPrescription assembleInsertPrescription(SavePrescriptionDto parameter, AdmissionEntity admissionEntity, String prescriptionNo,String lnventoryNumber) {
        // Builds the new row in normal status with the current time as issue time and patient
        // details from the admission; audit fields and signatures start null.
        OutPrescription prescription = new OutPrescription();
        // This warehouse value is what deletePrescriptionsByNo compares before revoking an upload.
        prescription.setWarehouse(parameter.getWarehouse());
        // 创建人
        prescription.setCreateId(parameter.getOperatorId());
        // 更新人
        prescription.setUpdateId(parameter.getOperatorId());
        //租户id
        prescription.setTenantId(parameter.getTenantId());
        //门诊号
        prescription.setOutpatientNo(parameter.getOutpatientNo());
        //病历号
        prescription.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
        //处方编号
        prescription.setPrescriptionNo(prescriptionNo);
        //处方状态
        prescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_NORMAL.getValue());
        //诊断编码
        prescription.setDiagCode(parameter.getDiagCode());
        //诊断名称
        prescription.setDiagName(parameter.getDiagName());
        //处方的合理用药状态
        prescription.setRationalMedicationStatus(null);
        //处方审核状态
        prescription.setPrescriptionAuditStatus(null);
        //药房
        prescription.setPharmacy(parameter.getPharmacy());
        //病人姓名
        prescription.setPatientName(admissionEntity.getPatientName());
        //病人id
        prescription.setPatientId(admissionEntity.getPatientId());
        //就诊人证件号码
        prescription.setPatientIdentificationNumber(admissionEntity.getPatientCardNo());
        //就诊人手机号码
        prescription.setPatientMobileNumber(admissionEntity.getPhone());
        //处方开具医生id
        prescription.setPrescribingDoctorId(parameter.getPrescribingDoctorId());
        //处方开具医生名称
        prescription.setPrescribingDoctorName(parameter.getPrescribingDoctorName());
        // 处方开具医生签名
        prescription.setPrescribingDoctorSignature(null);
        // 开具科室id
        prescription.setPrescribingDepartmentId(parameter.getPrescribingDepartmentId());
        // 处方开具科室
        prescription.setPrescribingDepartmentName(parameter.getPrescribingDepartmentName());
        //处方审核人id
        prescription.setReviewerId(null);
        //处方审核人名称
        prescription.setReviewerName(null);
        //审核人签名
        prescription.setReviewerSignature(null);
        //审核时间
        prescription.setReviewerTime(null);
        //开立日期
        prescription.setIssueTime(new Date());
        //处方盘点
        prescription.setLnventoryNumber(lnventoryNumber);
        //来源
        prescription.setSource(parameter.getSource());
        // 主表id
        prescription.setMainId(parameter.getMainId());
        prescription.setRemark(parameter.getRemark());
        //装配处方可变参数
        assemblyPrescriptionVariableParameters(parameter, prescription);
        return prescription;
    }


    private static void assemblyPrescriptionVariableParameters(SavePrescriptionDto parameter, OutPrescription prescription) {
        // The drug total is the sum of line totals computed in obtainingDrugInformation.
        BigDecimal totalDrugAmount = parameter.getDrugList().stream().map(SavePrescriptionDrugsDto::getTotalDrugAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Quantity is total units for western medicine and the number of lines for other types.
        // Example: lines of 2, 3 and 1 give 6 for western medicine and 3 otherwise.
        BigDecimal drugSize = PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(parameter.getPrescriptionType()) ? parameter.getDrugList().stream().map(SavePrescriptionDrugsDto::getQuantity).reduce(BigDecimal.ZERO, BigDecimal::add) : new BigDecimal(parameter.getDrugList().size());
        prescription.setTotalDrugCategories(parameter.getDrugList().size());
        prescription.setTotalDrugQuantity(drugSize);
        prescription.setIsDecoction(parameter.getIsDecoction());
        // The decoction amount is always zero here, so the prescription total equals the drug
        // total. Example: lines of 12.50 and 7.50 give 20.00 for both totals and for the single
        // dose amount.
        prescription.setTotalDecoctionAmount(new BigDecimal(0));
        prescription.setTotalPrescriptionAmount(prescription.getTotalDecoctionAmount() == null ? totalDrugAmount : totalDrugAmount.add(prescription.getTotalDecoctionAmount()));
        //总药品费用
        prescription.setTotalDrugsAmount(totalDrugAmount);
        // Print count restarts at zero on every insert and update.
        prescription.setPrintCount(0);
        prescription.setIsInsurancePrescription(null);
        // Every save records the regular insurance prescription type and clears the insurance
        // flag.
        prescription.setInsurancePrescriptionType(InsurancePrescriptionTypeEnum.REGULAR_PRESCRIPTION.getValue());
        prescription.setPrescriptionType(parameter.getPrescriptionType());
        //处方幅注
        prescription.setAdditionalNotes(parameter.getAdditionalNotes());
        //单次剂量金额
        prescription.setSingleDoseAmount(totalDrugAmount);
        //用药时间
        prescription.setMedicationTime(parameter.getMedicationTime());
        //西药用药时间 id
        prescription.setMedicationTimeId(parameter.getMedicationTimeId());
        //日剂量
        prescription.setDailyDosage(parameter.getDailyDosage());
        //单次剂量
        prescription.setSingleDoseUsage(parameter.getSingleDoseUsage());
        //单次剂量 id
        prescription.setSingleDoseUsageId(parameter.getSingleDoseUsageId());
        //日频次
        prescription.setDailyFrequency(parameter.getDailyFrequency());
        //用法 id
        prescription.setUsageId(parameter.getUsageId());
        prescription.setUsageName(parameter.getUsageName());
        prescription.setDosage(parameter.getDosage());
        // 禁忌
        prescription.setMedicationTaboo(JSON.toJSONString(parameter.getMedicationTaboo()));
        // 禁忌编码
        prescription.setMedicationTabooCode(JSON.toJSONString(parameter.getMedicationTabooCode()));
        // 处方分类类型
        prescription.setPrescriptionClassifyType(parameter.getPrescriptionClassifyType());

    }


    @Override
    public IPage<OutPrescription> queryPrescriptionSelect(Page page, OutPrescriptionDto parameter) {
        // Plain paged query passed straight to the mapper.
        return outPrescriptionMapper.queryPrescriptionSelect(page,parameter);
    }


    @Override
    public IPage<PatientDrugByOutpatientVo> queryPatientDrugByOutpatient(Page page, OutPrescriptionDto parameter) {
        // Name, phone and card number are masked on each record of the page.
        IPage<PatientDrugByOutpatientVo> list = outPrescriptionMapper.queryPatientDrugByOutpatient(page, parameter);
        for (PatientDrugByOutpatientVo record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getName());
            String phone = HyposensitizationUtil.hyposensitizationForPhone(record.getPhone());
            String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getCardNo());
            record.setName(patientName);
            record.setPhone(phone);
            record.setCardNo(cardNo);
        }
        return list;
    }


    @Override
    public IPage<MyPrescriptionVo> queryPrescriptionByDoctor(Page page, OutPrescriptionDto parameter) {
        // Diagnosis text joined by full-width semicolons is de-duplicated through a HashSet.
        // Example: "A；B；A" becomes "A, B", in set order with comma-space separators; a single
        // entry keeps its text and a blank one becomes empty.
        IPage<MyPrescriptionVo> list = outPrescriptionMapper.queryPrescriptionByDoctor(page,parameter);
        //重复诊断处理
        for (MyPrescriptionVo record : list.getRecords()) {
            String diagnosis = record.getDiagnosis();
            if(StringUtils.isNotBlank(diagnosis)){
                String[] split = diagnosis.split("；");
                if(split.length>1) {
                    HashSet<String> strings = new HashSet<>(Arrays.asList(split));
                    record.setDiagnosis(strings.toString().substring(1, strings.toString().length()-1));
                }
            }else {
                record.setDiagnosis("");
            }
        }
        // Name and card number are masked after the diagnosis pass.
        for (MyPrescriptionVo record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getPatientCardNo());
            record.setPatientName(patientName);
            record.setPatientCardNo(cardNo);
        }
        return list;
    }


    @Override
    public IPage<OutTisanePrescription> queryPrescriptionTisaneSelect(Page page, OutPrescriptionDto parameter) {
        // Patient names are masked on every row of the page.
        IPage<OutTisanePrescription> list= outPrescriptionMapper.queryPrescriptionTisaneSelect(page,parameter);
        for (OutTisanePrescription record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            record.setPatientName(patientName);
        }
        return list;
    }


    @Override
    public IPage<OutTisanePrescription> queryFaceSheetSelectByItem(Page page, OutPrescriptionDto parameter) {
        // Plain paged query passed straight to the mapper.
        return outPrescriptionMapper.queryFaceSheetSelectByItem(page,parameter);
    }


    @Override
    public IPage<OutTisanePrescription> queryFaceSheetSelect(Page page, OutPrescriptionDto parameter) {
        // The face_print_like system parameter holds JSON keyed by user id; each user's entry has
        // a where and a param value that shape the face sheet query.
        ResponseData responseData = sysServiceFeign.sysParamSelectByName("face_print_like", parameter.getTenantId());
        SysParamVo data = (SysParamVo) responseData.getData();
        String value = data.getValue();
        JSONObject json= (JSONObject) JSONObject.parse(value);
        //根据用户id获取表格数据
        Integer id=commonRequest.getUserId();
        JSONObject j= (JSONObject) json.get(id.toString());
        //判断 已打印 未打印 全部
        String printStatus = parameter.getPrintStatus();
        // The current user's where and param values go to the mapper as text.
        IPage<OutTisanePrescription> list= outPrescriptionMapper.queryFaceSheetSelect(page,parameter,j.get("where").toString(),j.get("param").toString());
        list.getRecords().forEach(vo->{
            String prescriptionNo = vo.getPrescriptionNo();
            String diagnosis = vo.getDiagnosis();
            // For print status "off", print time and count are cleared on every row.
            if("off".equals(printStatus)){
                vo.setPrintTime(null);
                vo.setPrintCount(0);
            }
            // Only rows without a prescription number have their comma-joined diagnosis
            // de-duplicated, in the same way as queryPrescriptionByDoctor.
            if(StringUtil.isBlank(prescriptionNo)&&!StringUtil.isBlank(diagnosis)){
                //诊断重复处理
                String[] split = diagnosis.split(",");
                if(split.length>1){
                    HashSet<String> strings = new HashSet<>(Arrays.asList(split));
                    vo.setDiagnosis(strings.toString().substring(1, strings.toString().length()-1));
                }
            }

        });
        for (OutTisanePrescription record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            record.setPatientName(patientName);
        }
        return list;
    }


    @Override
    public Integer updatePrintTime(OutPrescriptionDto parameter) {

        // Every print appends a time record with the client ip, then inserts or updates the print
        // record for this user and visit.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        OutPrintRecordEntity entity=new OutPrintRecordEntity();
        entity.setPrintTime(time);
        entity.setUserId(parameter.getOperatorId());
        entity.setOutpatientNo(parameter.getOutpatientNo());
        OutPrintTimeRecordEntity outPrintTimeRecordEntity = new OutPrintTimeRecordEntity();
        outPrintTimeRecordEntity.setIp(parameter.getIp());
        outPrintTimeRecordEntity.setPrintTime(time);
        outPrintTimeRecordEntity.setUserId(parameter.getOperatorId());
        outPrintTimeRecordEntity.setOutpatientNo(parameter.getOutpatientNo());
        outPrintTimeRecordMapper.insert(outPrintTimeRecordEntity);
        // Matching records for this user and visit are counted, and the stored print count is that
        // count plus one.
        Integer i= outPrintRecordMapper.selectCount(Wrappers.<OutPrintRecordEntity>lambdaQuery().eq(OutPrintRecordEntity::getUserId,parameter.getOperatorId()).eq(OutPrintRecordEntity::getOutpatientNo,parameter.getOutpatientNo()));
        entity.setPrintCount(i+1);
        // No record yet means an insert; otherwise the existing record is updated. The returned
        // value is the affected row count.
        if (i==0){
            i = outPrintRecordMapper.insert(entity);
        }else {
            i = outPrintRecordMapper.update(entity,Wrappers.<OutPrintRecordEntity>lambdaUpdate().eq(OutPrintRecordEntity::getUserId,entity.getUserId()).eq(OutPrintRecordEntity::getOutpatientNo,entity.getOutpatientNo()));
        }

        return i;
    }


    @Override
    public OutTisanePrescription queryPrescriptionTisaneSelectDetail(OutPrescriptionDto parameter) {
        // Page size -1 makes MyBatis-Plus return all rows.
        Page<OutTisanePrescription> page = new Page<>(1, -1);
        // The classify type is forced to THIRD on the dto before the query.
        parameter.setPrescriptionClassifyType(PrescriptionClassifyTypeEnum.THIRD.getValue());
        IPage<OutTisanePrescription> list = queryPrescriptionTisaneSelect(page, parameter);
        List<OutTisanePrescription> preList = list.getRecords();
        // An empty result is passed to ExceptionUtils with the prescription-not-found message; the
        // first row is used.
        ExceptionUtils.createException(log, CollectionUtils.isEmpty(preList), "500", "当前处方未找到");
        OutTisanePrescription outPrescription = preList.get(0);

        // All drug rows of the prescription are read, whatever their status.
        List<OutPrescriptionDrug> drugList = outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery().eq(OutPrescriptionDrug::getPrescriptionNo, outPrescription.getPrescriptionNo()));
        outPrescription.setDrugList(drugList);
        //中草药处方寄送地址和电话带出患者信息中的住址电话
        ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById(Integer.parseInt(outPrescription.getPatientId()));
        // An empty delivery address or phone is taken from the patient record.
        PatientEntity data = patientEntityResponseData.getData();
        if (null==outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())){
            outPrescription.setDtbaddress(data.getContactsAddressDetail());
        }
        if (null==outPrescription.getDtbphone() || "".equals(outPrescription.getDtbphone())){
            outPrescription.setDtbphone(data.getPhone());
        }
        return outPrescription;
    }


    /**
     * 查询中药处方
     */
    @Override
    public OutTisanePrescription queryPrescriptionTisaneSelectPrintDetail(OutPrescriptionDto parameter) {
        // Builds one decoction print sheet. With a prescription number and a search type other
        // than weida it gathers the visit's prescriptions, their drugs with batch data and the
        // material lines linked to the visit; otherwise it builds the sheet from material lines
        // alone. Either way the patient's contact details fill address and phone.
        String outpatientNo = parameter.getOutpatientNo();
        String prescriptionNo = parameter.getPrescriptionNo();
        String searchType = parameter.getSearchType();
        // The current user's where and param values from face_print_like decide which material
        // lines are printed.
        ResponseData j1 = sysServiceFeign.sysParamSelectByName("face_print_like", parameter.getTenantId());
        SysParamVo sysParamVo = (SysParamVo) j1.getData();
        String value = sysParamVo.getValue();
        JSONObject json = (JSONObject) JSONObject.parse(value);
        Integer userId = commonRequest.getUserId();
        JSONObject j = (JSONObject) json.get(userId.toString());

        OutTisanePrescription outPrescription = new OutTisanePrescription();
        Page<OutTisanePrescription> page = new Page(1, -1);
        // Both isNotEmpty and isNotBlank guard the number; a searchType of weida always takes the
        // material-only branch.
        if (StringUtil.isNotEmpty(prescriptionNo) && StringUtil.isNotBlank(prescriptionNo) && (searchType == null || !searchType.equals("weida"))) {
            // With an outpatient number present the prescription number is cleared for the query,
            // so all the visit's prescriptions match, and the caller's number is put back right
            // after.
            if (StringUtils.isNotBlank(outpatientNo)){
                parameter.setPrescriptionNo(null);
            }
            IPage<OutTisanePrescription> list = outPrescriptionMapper.queryPrescriptionTisanePrintFaceSelect(page, parameter);
            parameter.setPrescriptionNo(prescriptionNo);
            List<OutTisanePrescription> preList = list.getRecords();
            ExceptionUtils.createException(log, CollectionUtils.isEmpty(preList), "500", "当前处方未找到");
            outPrescription = preList.get(0);
            List<OutPrescriptionDrug> drugList = new ArrayList<>();
            // Normal-status drug rows of every matching prescription are combined into one list.
            for (OutTisanePrescription outTisanePrescription : preList) {
                String prescriptionNumber = outTisanePrescription.getPrescriptionNo();
                //查询药品列表
                drugList.addAll(outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                        .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionNumber).eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue())));
            }
            for (OutPrescriptionDrug outPrescriptionDrug : drugList) {
                String drugNo = outPrescriptionDrug.getDrugNo();
                //生产厂家
                SysDrugEntity sysDrugEntity = new SysDrugEntity();
                sysDrugEntity.setId(drugNo);
                // Two remote calls per drug: catalogue details for manufacturer and third code,
                // then batch numbers.
                ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, parameter.getTenantId());
                SysDrugEntity drug = sysDrugEntityResponseData.getData();
                outPrescriptionDrug.setManufacturer(drug.getManufacturer());
                outPrescriptionDrug.setThirdCode(drug.getThirdCode());
                SysDrugPharmacySimpleDto sysDrugPharmacySimpleDto = new SysDrugPharmacySimpleDto();
                sysDrugPharmacySimpleDto.setDrugsId(drugNo);
                sysDrugPharmacySimpleDto.setTenantId(parameter.getTenantId());
                sysDrugPharmacySimpleDto.setWarehouse(outPrescriptionDrug.getPharmacyId());

                BigDecimal quantity = outPrescriptionDrug.getQuantity();
                int i = quantity.intValue();
                //给对应的库存字段赋值 为了记录出库数量

                outPrescriptionDrug.getQuantityUnit();
                // The line quantity, truncated to int, is stored as actualInventory to show the
                // count going out, so 7.6 gives 7.
                outPrescriptionDrug.setActualInventory(i);
                sysDrugPharmacySimpleDto.setIsPlus("off");
                sysDrugPharmacySimpleDto.setPrescriptionNo(outPrescriptionDrug.getPrescriptionNo());
                ResponseData responseData = sysServiceFeign.numberSearch(sysDrugPharmacySimpleDto, parameter.getTenantId() + "");
                List<Map<String, Object>> batchList = (List<Map<String, Object>>) responseData.getData();
                // Batch stock values from numberSearch are negated in place, so 7 becomes -7 and
                // -7 becomes 7.
                batchList.stream().forEach(map -> {
                    Integer actualInventory = (Integer) map.get("actualInventory");
                    map.put("actualInventory", -actualInventory);
                });
                outPrescriptionDrug.setBatchNumberList(batchList);

            }

            // Materials are exported once per visit: only when no outpatient-material link exists
            // yet are the visit's items sent through exportRevenue, which creates the link.
            OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));

            if (outItemMaterialRelation == null) {
                //根据总门诊号查询该患者对因的项目
                QueryItemsDto queryItemsDto = new QueryItemsDto();
                queryItemsDto.setOutpatientNo(outpatientNo);
                queryItemsDto.setTenantId(parameter.getTenantId());
                List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                    OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                    outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                    outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                    ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                    // A non-200 export reply is passed to ExceptionUtils with its code and
                    // message.
                    ExceptionUtils.createException(log,
                            !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                }
            }

            OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
            // Every link for the visit, including one just created, is read back.
            List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
            if (outItemMaterialRelationEntities.size() > 0) {
                // flag stays true only if every material passes the where/param filter, and one
                // failing material drops the material line. A single map is reused, so the last
                // passing material's values end up in it.
                boolean flag = true;
                List<Map<String, Object>> batchList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                    String inventoryId = entity.getInventoryId();
                    ResponseData<List<SysMaterialInventoryVo>> inventoryResponseData = sysServiceFeign.sysMaterialInventorySelect(inventoryId);
                    List<SysMaterialInventoryVo> data = inventoryResponseData.getData();

                    SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                    String drugsName = sysMaterialInventoryVo.getDrugsName();

                    // like keeps names that contain param; not like keeps names that do not.
                    if ("like".equals(j.get("where").toString()) && !drugsName.contains(j.get("param").toString())) {
                        flag = false;
                    } else if ("not like".equals(j.get("where").toString()) && drugsName.contains(j.get("param").toString())) {
                        flag = false;
                    } else {
                        String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                        Integer actualInventory = 0;
                        String manufacturer = sysMaterialInventoryVo.getManufacturer();
                        String specifications = sysMaterialInventoryVo.getSpecifications();
                        String shelfNumber = sysMaterialInventoryVo.getShelfNumber();
                        // Stock values of all records are negated and summed. Example: records of
                        // -3 and -2 give 5.
                        for (SysMaterialInventoryVo datum : data) {
                            actualInventory = actualInventory + (-datum.getActualInventory());
                        }
                        map.put("batchNumber", batchNumber);
                        map.put("actualInventory", actualInventory);
                        map.put("shelfNumber", shelfNumber);
                        outPrescriptionDrug.setDrugName(drugsName);
                        outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                        outPrescriptionDrug.setManufacturer(manufacturer);
                    }
                }
                if (flag == true) {
                    batchList.add(map);
                    outPrescriptionDrug.setBatchNumberList(batchList);
                    drugList.add(outPrescriptionDrug);
                }
            }

            //查询患者信息
            ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById(Integer.parseInt(outPrescription.getPatientId()));
            PatientEntity data = patientEntityResponseData.getData();
            // Contact address, address detail and phone must be present; otherwise ExceptionUtils
            // gets the message asking to complete the patient's address.
            ExceptionUtils.createException(log, StringUtils.isBlank(data.getContactsAddress()) || StringUtils.isBlank(data.getContactsAddressDetail()) || StringUtils.isBlank(data.getPhone()), "500", "请先完善患者地址等信息");
            outPrescription.setRoute(data.getRoute());
            if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                outPrescription.setDtbaddress(data.getContactsAddressDetail());
            }
            //去重操作

            List<String> drugNos = new ArrayList<>();
            // Duplicate drug numbers are removed, keeping the first; after removing index i, i
            // steps back so the shifted element is not skipped. Example: A, B, A, C becomes A, B,
            // C.
            for (int i = 0; i < drugList.size(); i++) {
                OutPrescriptionDrug prescriptionDrug = drugList.get(i);
                String drugNo = prescriptionDrug.getDrugNo();

                if (!drugNos.contains(drugNo)) {
                    drugNos.add(drugNo);
                } else {
                    drugList.remove(i);
                    i--;
                }

            }


            // Phone always comes from the patient here, while the address only fills an empty
            // value.
            outPrescription.setDtbphone(data.getPhone());


            outPrescription.setDrugList(drugList);
            outPrescription.setContactsAddress(data.getContactsAddress());
            outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());
        } else {
            // Without prescriptions the sheet is built from materials alone, and the patient is
            // read through the visit with queryPatientByOutpatientNo.
            OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
            List<OutPrescriptionDrug> drugList = new ArrayList<>();
            boolean flag = true;
            OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));

            if (outItemMaterialRelation == null) {
                //根据总门诊号查询该患者对因的项目
                QueryItemsDto queryItemsDto = new QueryItemsDto();
                queryItemsDto.setOutpatientNo(outpatientNo);
                queryItemsDto.setTenantId(parameter.getTenantId());
                List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                    OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                    outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                    outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                    ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                    ExceptionUtils.createException(log,
                            !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                }
            }
            List<Map<String, Object>> batchList = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
            for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                String inventoryId = entity.getInventoryId();
                ResponseData<List<SysMaterialInventoryVo>> inventoryResponseData = sysServiceFeign.sysMaterialInventorySelect(inventoryId);
                List<SysMaterialInventoryVo> data = inventoryResponseData.getData();
                SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                String drugsName = sysMaterialInventoryVo.getDrugsName();

                if ("like".equals(j.get("where").toString()) && !drugsName.contains(j.get("param").toString())) {
                    flag = false;
                } else if ("not like".equals(j.get("where").toString()) && drugsName.contains(j.get("param").toString())) {
                    flag = false;
                } else {
                    String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                    Integer actualInventory = 0;
                    String manufacturer = sysMaterialInventoryVo.getManufacturer();
                    String specifications = sysMaterialInventoryVo.getSpecifications();
                    String shelfNumber = sysMaterialInventoryVo.getShelfNumber();
                    map.put("batchNumber", batchNumber);
                    for (SysMaterialInventoryVo datum : data) {
                        actualInventory = actualInventory + (-datum.getActualInventory());
                    }
                    map.put("actualInventory", actualInventory);
                    map.put("shelfNumber", shelfNumber);
                    outPrescriptionDrug.setDrugName(sysMaterialInventoryVo.getDrugsName());
                    // In this branch the material line also carries id, internal code and unit.
                    outPrescriptionDrug.setDrugNo(sysMaterialInventoryVo.getId());
                    outPrescriptionDrug.setInternalCode(sysMaterialInventoryVo.getInternalCode().toString());
                    outPrescriptionDrug.setQuantityUnit(sysMaterialInventoryVo.getUnit());
                    outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                    outPrescriptionDrug.setManufacturer(manufacturer);
                }
            }
            if (flag == true) {
                batchList.add(map);
                outPrescriptionDrug.setBatchNumberList(batchList);
                drugList.add(outPrescriptionDrug);
            }
            List<String> drugNos = new ArrayList<>();
            for (int i = 0; i < drugList.size(); i++) {
                OutPrescriptionDrug prescriptionDrug = drugList.get(i);
                String drugNo = prescriptionDrug.getDrugNo();

                if (!drugNos.contains(drugNo)) {
                    drugNos.add(drugNo);
                } else {
                    drugList.remove(i);
                    i--;
                }

            }
            PatientEntity data = outPrescriptionMapper.queryPatientByOutpatientNo(parameter.getOutpatientNo());
            outPrescription.setRoute(data.getRoute());
            if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                outPrescription.setDtbaddress(data.getContactsAddressDetail());
            }
            outPrescription.setPatientName(data.getName());
            // The patient id is taken from the patient's user id.
            outPrescription.setPatientId(data.getUserId());
            outPrescription.setDtbphone(data.getPhone());


            outPrescription.setDrugList(drugList);
            outPrescription.setContactsAddress(data.getContactsAddress());
            outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());

        }

        return outPrescription;
    }


    /**
     * 处方单--查询处方信息打印集合
     *
     * @param parameter
     * @return
     */
    @Override
    public List<OutTisanePrescription> queryPrescriptionTisaneSelectPrintDetailAll(OutPrescriptionDto parameter) {

        // Batch version of the print detail: one sheet per outpatient number in outpatientNoList,
        // built like queryPrescriptionTisaneSelectPrintDetail, except that prescriptions come from
        // queryPrescriptionTisaneSelect with masked names and material stock is taken per record.
        String outpatientNo = parameter.getOutpatientNo();
        List<String> outpatientNoList = parameter.getOutpatientNoList();
        String prescriptionNo = parameter.getPrescriptionNo();
        String searchType = parameter.getSearchType();
        ResponseData responseData1 = sysServiceFeign.sysParamSelectByName("face_print_like", parameter.getTenantId());
        SysParamVo sysParamVo = (SysParamVo) responseData1.getData();
        String value = sysParamVo.getValue();
        JSONObject json = (JSONObject) JSONObject.parse(value);
        Integer userId = commonRequest.getUserId();
        JSONObject j = (JSONObject) json.get(userId.toString());


        List<OutTisanePrescription> prescriptionList = new ArrayList<>();
        // One page object of size -1 serves every query in the loop.
        Page<OutTisanePrescription> page = new Page<>(1, -1);
        for (String s : outpatientNoList) {
            OutTisanePrescription outPrescription = new OutTisanePrescription();
            outpatientNo = s;
            // parameter's outpatient number is rewritten for each visit, so after the call it
            // holds the last one.
            parameter.setOutpatientNo(s);
            // The list test is always true inside the loop; only a searchType of weida sends a
            // visit to the material-only branch.
            if (outpatientNoList != null && outpatientNoList.size() > 0 && (searchType == null || !searchType.equals("weida"))) {

                if (StringUtils.isNotBlank(outpatientNo)) {
                    parameter.setPrescriptionNo(null);
                }
                IPage<OutTisanePrescription> list = queryPrescriptionTisaneSelect(page, parameter);
                // The caller's prescription number is put back after each query.
                parameter.setPrescriptionNo(prescriptionNo);
                List<OutTisanePrescription> preList = list.getRecords();

                ExceptionUtils.createException(log, CollectionUtils.isEmpty(preList), "500", "当前处方未找到");

                outPrescription = preList.get(0);

                ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById
                        (Integer.parseInt(outPrescription.getPatientId()));
                PatientEntity patientData = patientEntityResponseData.getData();

                // Each visit's patient must have full contact details; otherwise ExceptionUtils
                // gets the error for that visit.
                ExceptionUtils.createException(log,
                        StringUtils.isBlank(patientData.getContactsAddress()) ||
                                StringUtils.isBlank(patientData.getContactsAddressDetail()) ||
                                StringUtils.isBlank(patientData.getPhone())
                        , "500", "请先完善患者地址等信息");

                //1.根据处方单号查询处方药
                List<OutPrescriptionDrug> drugList = new ArrayList<>();

                for (OutTisanePrescription outTisanePrescription : preList) {
                    String prescriptionNo1 = outTisanePrescription.getPrescriptionNo();

                    //2.查询处方中药
                    drugList.addAll(outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                            .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionNo1).eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue())));

                }
                for (OutPrescriptionDrug outPrescriptionDrug : drugList) {
                    String drugNo = outPrescriptionDrug.getDrugNo();
                    SysDrugEntity sysDrugEntity = new SysDrugEntity();
                    sysDrugEntity.setId(drugNo);
                    ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, parameter.getTenantId());
                    SysDrugEntity drug = sysDrugEntityResponseData.getData();
                    outPrescriptionDrug.setManufacturer(drug.getManufacturer());
                    outPrescriptionDrug.setThirdCode(drug.getThirdCode());

                    //获取批号
                    SysDrugPharmacySimpleDto sysDrugPharmacySimpleDto = new SysDrugPharmacySimpleDto();
                    sysDrugPharmacySimpleDto.setDrugsId(drugNo);
                    sysDrugPharmacySimpleDto.setTenantId(parameter.getTenantId());
                    sysDrugPharmacySimpleDto.setWarehouse(outPrescriptionDrug.getPharmacyId());
                    BigDecimal quantity = outPrescriptionDrug.getQuantity();
                    int i = quantity.intValue();
                    outPrescriptionDrug.getQuantityUnit();
                    outPrescriptionDrug.setActualInventory(i);
                    sysDrugPharmacySimpleDto.setIsPlus("off");
                    sysDrugPharmacySimpleDto.setPrescriptionNo(outPrescriptionDrug.getPrescriptionNo());
                    ResponseData responseData = sysServiceFeign.numberSearch(sysDrugPharmacySimpleDto, parameter.getTenantId() + "");
                    List<Map<String, Object>> data = (List<Map<String, Object>>) responseData.getData();
                    data.stream().forEach(map1 -> {
                        Integer actualInventory = (Integer) map1.get("actualInventory");
                        map1.put("actualInventory", -actualInventory);
                    });

                    outPrescriptionDrug.setBatchNumberList(data);

                }
                OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                if (outItemMaterialRelation == null) {
                    QueryItemsDto queryItemsDto = new QueryItemsDto();
                    queryItemsDto.setOutpatientNo(outpatientNo);
                    queryItemsDto.setTenantId(parameter.getTenantId());
                    List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                    if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                        OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                        outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                        outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                        ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                        ExceptionUtils.createException(log, !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                    }


                }

                OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
                List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                //如果有材料
                if (outItemMaterialRelationEntities.size() > 0) {
                    Boolean flag = true;
                    List<Map<String, Object>> data1 = new ArrayList<>();
                    Map<String, Object> map = new HashMap<>();

                    for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                        String inventoryId = entity.getInventoryId();
                        List<SysMaterialInventoryVo> data = sysServiceFeign.sysMaterialInventorySelect(inventoryId).getData();
                        SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                        String drugsName = sysMaterialInventoryVo.getDrugsName();
                        //取出like 与not like
                        if ("like".equals(j.get("where").toString())) {
                            //like
                            if (!drugsName.contains(j.get("param").toString())) {
                                // A filtered-out material sets flag false and is skipped with
                                // continue; flag never becomes true again, so one failure drops
                                // the whole material line.
                                flag = false;
                                continue;
                            }
                        } else if ("not like".equals(j.get("where").toString())) {
                            //not like
                            if (drugsName.contains(j.get("param").toString())) {
                                flag = false;
                                continue;
                            }
                        }
                        String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                        // Only this record's stock is used, negated, unlike the summed value in
                        // the single-sheet method.
                        Integer actualInventory = sysMaterialInventoryVo.getActualInventory();
                        String manufacturer = sysMaterialInventoryVo.getManufacturer();
                        String specifications = sysMaterialInventoryVo.getSpecifications();
                        map.put("batchNumber", batchNumber);
                        map.put("actualInventory", -actualInventory);
                        outPrescriptionDrug.setDrugName(drugsName);
                        outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                        outPrescriptionDrug.setManufacturer(manufacturer);
                    }

                    if (flag) {
                        data1.add(map);
                        outPrescriptionDrug.setBatchNumberList(data1);
                        drugList.add(outPrescriptionDrug);
                    }
                }


                PatientEntity data = patientEntityResponseData.getData();

                outPrescription.setRoute(data.getRoute());

                if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                    outPrescription.setDtbaddress(data.getContactsAddressDetail());
                }
                outPrescription.setDtbphone(data.getPhone());
                outPrescription.setDrugList(drugList);
                outPrescription.setContactsAddress(data.getContactsAddress());
                outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());
            } else {
                OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
                List<OutPrescriptionDrug> drugList = new ArrayList<>();
                Boolean flag = true;


                OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                if (outItemMaterialRelation == null) {
                    QueryItemsDto queryItemsDto = new QueryItemsDto();
                    queryItemsDto.setOutpatientNo(outpatientNo);
                    queryItemsDto.setTenantId(parameter.getTenantId());
                    List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                    if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                        OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                        outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                        outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                        ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                        ExceptionUtils.createException(log, !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                    }
                }

                List<Map<String, Object>> data1 = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                    String inventoryId = entity.getInventoryId();
                    List<SysMaterialInventoryVo> data = sysServiceFeign.sysMaterialInventorySelect(inventoryId).getData();
                    SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                    String drugsName = sysMaterialInventoryVo.getDrugsName();
                    //取出like 与not like
                    if ("like".equals(j.get("where").toString())) {
                        //like
                        if (!drugsName.contains(j.get("param").toString())) {
                            flag = false;
                            continue;
                        }
                    } else if ("not like".equals(j.get("where").toString())) {
                        //not like
                        if (drugsName.contains(j.get("param").toString())) {
                            flag = false;
                            continue;
                        }
                    }
                    String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                    Integer actualInventory = sysMaterialInventoryVo.getActualInventory();
                    String manufacturer = sysMaterialInventoryVo.getManufacturer();
                    String specifications = sysMaterialInventoryVo.getSpecifications();
                    map.put("batchNumber", batchNumber);
                    map.put("actualInventory", -actualInventory);
                    outPrescriptionDrug.setDrugName(sysMaterialInventoryVo.getDrugsName());
                    outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                    outPrescriptionDrug.setManufacturer(manufacturer);
                }
                if (flag) {
                    data1.add(map);
                    outPrescriptionDrug.setBatchNumberList(data1);
                    drugList.add(outPrescriptionDrug);
                }

                // As in the single-sheet method, the material-only branch reads the patient
                // through the visit; the patient id is not set here.
                PatientEntity data = outPrescriptionMapper.queryPatientByOutpatientNo(parameter.getOutpatientNo());

                outPrescription.setRoute(data.getRoute());

                if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                    outPrescription.setDtbaddress(data.getContactsAddressDetail());
                }

                outPrescription.setPatientName(data.getName());

                outPrescription.setDtbphone(data.getPhone());
                outPrescription.setDrugList(drugList);
                outPrescription.setContactsAddress(data.getContactsAddress());
                outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());
            }


            // Each visit contributes one sheet, in the order of outpatientNoList.
            prescriptionList.add(outPrescription);
        }

        return prescriptionList;
    }

    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public void queryPrescriptionTisaneReview(OutTisaneUpdatePrescription parameter) {
        // Records an audit on a THIRD prescription: copies the dto fields onto the row, sets
        // reviewerId, reviewerName and reviewerTime from the current user and time, and sends a
        // snapshot when a row changed.
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                .eq(OutPrescription::getTenantId,parameter.getTenantId()));
        ExceptionUtils.createException(log,null == outPrescription,"500","处方未找到");
        // The stored classify type is compared with THIRD's pharmacy code; any other value goes to
        // ExceptionUtils with the not-a-pushed-prescription message.
        if (!PrescriptionClassifyTypeEnum.THIRD.getPharmacyCode().equals(outPrescription.getPrescriptionClassifyType())){
            ExceptionUtils.createException(log,true,"500","当前处方并非推送处方，不能进行更行操作");
        }
        // The dto is copied into an entity and written by prescription number and tenant.
        OutPrescription entity = BeanUtil.copy(parameter,OutPrescription.class);
        entity.setReviewerId(commonRequest.getUserId());
        entity.setReviewerName(commonRequest.getUserName());
        entity.setReviewerTime(new Date());
        int updateCount =
                outPrescriptionMapper.update( entity,Wrappers.<OutPrescription>lambdaUpdate()
                        .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                        .eq(OutPrescription::getTenantId, parameter.getTenantId()));
        if (updateCount>0){
            try {
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patient = new PatientEntity();
                // The snapshot row is re-read by the id copied from the dto.
                OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                        .eq(OutPrescription::getId, entity.getId()));
                patient.setId(outPrescription1.getPatientId());
                List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
                WesternMedicinePrescriptionsVo prescriptionsVo = new  WesternMedicinePrescriptionsVo();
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
                if (pharmacy!= null) {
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
                // 关联id
                String uuid = UUIDUtils.getRandom(15, true);
                rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-prescriptionDetailTopic","TAG5", msg, new SendCallback() {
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
            } }
        // The update count is passed to ExceptionUtils with the failure message.
        ExceptionUtils.createException(log,updateCount,"500","处方审核失败");
    }


    /**
     * Writes the dto's fields onto a THIRD prescription by number and tenant, with the same
     * existence and type checks as queryPrescriptionTisaneReview but no reviewer fields or
     * snapshot; pushPrescription stores the push outcome through it.
     */
    @Transactional(rollbackFor = BusinessException.class)
    public void queryPrescriptionTisaneUpdate(OutTisaneUpdatePrescription parameter) {
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                .eq(OutPrescription::getTenantId,parameter.getTenantId()));
        ExceptionUtils.createException(log,null == outPrescription,"500","处方未找到");
        if (!PrescriptionClassifyTypeEnum.THIRD.getPharmacyCode().equals(outPrescription.getPrescriptionClassifyType())){
            ExceptionUtils.createException(log,true,"500","当前处方并非推送处方，不能进行更行操作");
        }
        OutPrescription entity = BeanUtil.copy(parameter,OutPrescription.class);
        int updateCount = outPrescriptionMapper.update(entity,
                Wrappers.<OutPrescription>lambdaUpdate()
                        .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                        .eq(OutPrescription::getTenantId, parameter.getTenantId()));
        ExceptionUtils.createException(log,updateCount,"500","处方审核失败");
    }

    @Override
    public ResponseData<RationDrugUseVo> checkPrescription(SavePrescriptionDto parameter) {
        // Runs the pricing, stock and CHECK steps of savePrescription without saving anything;
        // every exception, stock errors included, is returned as an error response with its
        // message.
        try{
            log.debug("校验处方-->传入参数：{}", JSON.toJSONString(parameter));
            //查询门诊记录
            QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
            queryAdmissionEntity.eq("outpatient_no",parameter.getOutpatientNo());
            AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
            log.debug("保存处方-->查询门诊记录:{}",JSON.toJSONString(admissionEntity));
            if (ObjectUtils.isEmpty(admissionEntity)){
                return ResponseData.error("门诊记录查询失败");
            }
            // Stock is always checked here, even for ONESELF prescriptions whose stock
            // savePrescription does not check.
            Boolean inventoryFlag = Boolean.TRUE;//true 需要校验库存  false 不需要校验库存
            obtainingDrugInformation(parameter, inventoryFlag);
            //处理参数
            ResponseData<String> stringResponseData = buildPrescriptionParameter(parameter, admissionEntity);
            if (!ResponseData.ResponseEnum.SUCCESS.getCode().equals(stringResponseData.getCode())){
                log.info("合理用药接口参数组装失败:{}", stringResponseData);
                return ResponseData.error(stringResponseData.getCode(), stringResponseData.getMsg());
            }
            // Only the CHECK tag calls the service; any other tag just validates and builds the
            // request.
            if (RationalDrugUseEnum.CHECK.getValue().equals(parameter.getTag())){
                ResponseData<RationDrugUseVo> responseResult = rationalDrugUse(stringResponseData.getData(), parameter.getTag());
                    if (!responseResult.isSuccess()){
                        return responseResult;
                    }
            }
            return ResponseData.success();
        }catch (Exception e){
            e.printStackTrace();
            log.error("校验处方接口异常:{}",e.getMessage());
            return ResponseData.error(e.getMessage());
        }
    }


    @Override
    public String pushPrescription(String preId,Integer tenantId) {
        // Pushes an approved decoction prescription once: audit status must be 1 and pushFlag must
        // not be "1". The reply is stored through queryPrescriptionTisaneUpdate with pushFlag "1"
        // when its code is "0" and "2" otherwise.
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getPrescriptionNo,preId).eq(OutPrescription::getTenantId,tenantId));
        ExceptionUtils.createException(log,null == outPrescription,"500","处方未找到");
        ExceptionUtils.createException(log,null ==outPrescription.getPrescriptionAuditStatus() ||
                1 !=outPrescription.getPrescriptionAuditStatus(),"500","审核未通过的处方不允许进行推送");
        ExceptionUtils.createException(log,"1".equals(outPrescription.getPushFlag()),"500","处方不能重复推送");
        TisaneEntity tisaneEntity= new TisaneEntity();
        // Prescription and drug rows for the push come from dedicated mapper queries, both called
        // with 1.
        List<TisanePrescriptionEntity> list= outPrescriptionMapper.selectPrescriptionByNo(preId,1);
        List<TisaneDrugEntity> drugList= outPrescriptionMapper.selectPrescriptionDrugByNo(preId,1);
        //获取hosKey
        String key=outPrescriptionMapper.getHospitalKey("tst_hospital_key",tenantId);
        // Each prescription gets the key read with tst_hospital_key for this tenant, and every
        // drug takes that prescription's dose; with several prescriptions the drugs keep the last
        // one's dose.
        for(TisanePrescriptionEntity n: list){
            n.setHospitalkey(key);
            for(TisaneDrugEntity m: drugList){
                m.setTienum(n.getDose());
                // Drug weight is the dose times drugallnum. Example: dose "3" and drugallnum
                // "10.5" give "31.5"; a dose that is not an integer throws NumberFormatException.
                m.setDrugweight(String.valueOf(Integer.parseInt(n.getDose())*Float.valueOf(m.getDrugallnum())));
            }
        }
        tisaneEntity.setPrescription(list);
        tisaneEntity.setDrug(drugList);
        // send removes every backslash from the reply, and the first and last characters are then
        // cut off, so a quoted "{...}" becomes plain JSON object text.
        String response=send(pushUrl,JSON.toJSONString(tisaneEntity));
        response= response.substring(1,response.length()-1);
        JSONObject  jsonObject = JSON.parseObject(response);
        // dhy_error_code "0" marks a successful push.
        String code =jsonObject.get("dhy_error_code").toString();
        OutTisaneUpdatePrescription dto= new OutTisaneUpdatePrescription();
        dto.setPushResult(response);
        dto.setPrescriptionNo(preId);
        dto.setTenantId(tenantId);
        if("0".equals(code)){
            dto.setPushFlag("1");
            // On success the prescription's orders in this tenant are set to normal status with
            // delivery status 15.
            OutOrder outOrder = new OutOrder() ;
            outOrder.setStatus(OutpatientDataStatusEnum.NORMAL.getValue());
            outOrder.setDeliveryStatus(15);
            outOrderMapper.update(outOrder ,Wrappers.<OutOrder>lambdaUpdate().eq(OutOrder::getPrescriptionNo,preId).eq(OutOrder::getTenantId,tenantId));
        }else{
            dto.setPushFlag("2");
        }
        // Both outcomes are stored, and the processed reply text is returned to the caller.
        queryPrescriptionTisaneUpdate(dto);
        return response;
    }


    @Override
    @Transactional
    public ResponseData<String> deletePrescriptionsByMainId(OutPrescriptionDto parameter) {
        // Deletes every prescription whose main_id equals the number passed in parameter's
        // prescriptionNo, one at a time through deletePrescriptionsByNo.
        QueryWrapper<OutPrescription> mainQueryWrapper =new QueryWrapper<>();
        mainQueryWrapper.eq("main_id", parameter.getPrescriptionNo());
        List<OutPrescription> outPrescriptions = outPrescriptionMapper.selectList(mainQueryWrapper);
        for (OutPrescription outPrescription : outPrescriptions) {
            // parameter is reused, so its prescription number is overwritten on each pass.
            parameter.setPrescriptionNo(outPrescription.getPrescriptionNo());
            // The call goes through this rather than the proxy, so it runs inside this method's
            // transaction; its error responses are ignored and the result is always success.
            deletePrescriptionsByNo(parameter);
        }
        return ResponseData.success();
    }


    /**
     * Posts param as the form field jsondhy with form-urlencoded content type and returns the
     * reply with every backslash removed, so {\"a\":1} comes back as {"a":1}.
     */
    public String send(String url, String param) {
        // A new RestTemplate is created on every call.
        RestTemplate restTemplate = new RestTemplate();
        //设置请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        //参数放进请求body中
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("jsondhy", param);

        //封装请求头及body
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(params, headers);
        String response=  restTemplate.postForObject(url, requestEntity,String.class);
        response=response.replace("\\", "");
        return response;
    }


    @Override
    public ResponseData<List<WisPrescriptionHistoryVo>> wisdomQueryHistoricalPrescriptionList(WisQueryHistoricalPrescriptionListDto parameter) {
        //先到处方信息表中查询符合条件在的处方信息
        List<WesternMedicinePrescriptionsVo> prescriptionsVos=outPrescriptionMapper.queryWisWesternMedicinePrescriptions(
                parameter.getTenantId(),
                parameter.getPatientId(),
                parameter.getPaymentStatus(),
                parameter.getStartTime(),
                parameter.getEndTime()
        );
        // Like queryHistoricalPrescriptionList, but for one patient filtered by payment status and
        // time range, without paging, and with visit date, age, sex and name added to each row.
        List<WisPrescriptionHistoryVo> prescriptionHistoryVos=new ArrayList<>();
        if(!CollectionUtils.isEmpty(prescriptionsVos)){
            List<String> outpatientNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getOutpatientNo).collect(Collectors.toList());
            QueryWrapper<AdmissionEntity> admissionEntityQueryWrapper = new QueryWrapper<>();
            admissionEntityQueryWrapper.eq("tenant_id",parameter.getTenantId());
            admissionEntityQueryWrapper.in("outpatient_no",outpatientNos);
            List<AdmissionEntity> admissionEntityList = admissionMapper.selectList(admissionEntityQueryWrapper);
            // toMap throws IllegalStateException if two admissions share an outpatient number.
            Map<String,AdmissionEntity> admissionEntityMap = admissionEntityList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));
            for(WesternMedicinePrescriptionsVo prescriptions:prescriptionsVos) {
                //获取就诊单号
                String outpatientNo = prescriptions.getOutpatientNo();
                //结算方式，取该就诊单的第一条支付记录，默认0
                Integer settlementMethod=0;
                if(StringUtils.isNotBlank(outpatientNo)){
                    // The settlement method comes from the visit's first payment, found by
                    // outpatient number, unlike the order-based lookup in
                    // queryHistoricalPrescriptionList.
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                            .eq(OutOrderPayment::getOutpatientNo, outpatientNo));
                    if(outOrderPayments.size()>0){
                        OutOrderPayment outOrderPayment = outOrderPayments.get(0);
                        settlementMethod = outOrderPayment.getSettlementMethod();
                    }

                }
                WisPrescriptionHistoryVo prescriptionHistoryVo=new WisPrescriptionHistoryVo();
                prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
                prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
                prescriptions.setMedicationTaboo(null);
                prescriptions.setMedicationTabooCode(null);
                BeanUtils.copyProperties(prescriptions,prescriptionHistoryVo);
                AdmissionEntity admissionEntity = admissionEntityMap.get(prescriptions.getOutpatientNo());
                prescriptionHistoryVo.setHospitalName(admissionEntity.getHospitalName());
                // The visit date is formatted only when present.
                if(!Objects.isNull(admissionEntity.getVisitTime())){
                    prescriptionHistoryVo.setAdmDate(DateUtils.dateToFullString(admissionEntity.getVisitTime()));
                }
                prescriptionHistoryVo.setAge(String.valueOf(admissionEntity.getPatientAge()));
                // Sex "1" becomes M and any other value becomes F.
                prescriptionHistoryVo.setSex(admissionEntity.getPatientSex().equals("1")?"M":"F");
                prescriptionHistoryVo.setName(admissionEntity.getPatientName());

                for(WesternMedicineDrugsVo westernMedicineDrugsVo:prescriptions.getDrugList()) {
                    westernMedicineDrugsVo.setSettlementMethod(settlementMethod+"");
                }

                List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(parameter.getTenantId(), admissionEntity.getPatientId(), admissionEntity.getOutpatientNo());
                if(!CollectionUtils.isEmpty(outMedicalRecordDiagnoses)){
                    Map<Integer, List<Out_DiagnosisDto>> diagnosisDtoMap = OutMedicalDiagnosisTypeEnum.getDiagnosisListMap(outMedicalRecordDiagnoses);
                    prescriptionHistoryVo.setDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
                }

                prescriptionHistoryVos.add(prescriptionHistoryVo);
            }
        }
        return ResponseData.success(prescriptionHistoryVos);
    }


    //查询用药数量
    @Override
    public DrugStatisticsVo queryDrugSell(String drugsId,String flag) {
        // Passes drug id and flag straight to the mapper.
        return outPrescriptionMapper.queryDrugSell(drugsId,flag);
    }


    //检测患者是否购买次药品
    @Override
    public List<KeyValueQueryVo> purchaseMedicine(QueryDTO dto){
        // Passes the query dto straight to the mapper.
        return outPrescriptionMapper.purchaseMedicine(dto);
    }


    //查询用药信息
    @Override
    public IPage<DrugDetailsVo> pageList(Page<DrugDetailsVo> page, QueryDTO dto){
        // Paged query passed straight to the mapper.
        return outPrescriptionMapper.pageList(page,dto);
    }


    //查询购买该药品的的患者信息
    @Override
    public  List<DrugPatientVo> selectPatientList(String drugsId){
        // Passes the drug id straight to the mapper.
        return outPrescriptionMapper.selectPatientList(drugsId);
    }


    //获取处方单信息
    @Override
    public List<QueryPrescriptionsListVo> queryPrescriptionsList(PatientInfoDto parameter){
        // Passes the patient dto straight to the mapper.
        return outPrescriptionMapper.queryPrescriptionsList(parameter);
    }


    //查询是否存在线上处方
    @Override
    public List<WesternMedicinePrescriptionsVo> queryPrescriptionCheckList() {
        // Unfiltered mapper query.
        return outPrescriptionMapper.queryPrescriptionCheckList();
    }


    //处方单审核
    @Override
    public ResponseData onlinePrescriptionCheck(OnlinePrescriptionCheckDto dto) {
        // Applies an audit result to an online prescription still waiting for audit; the lookup is
        // by prescription number alone.
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getPrescriptionNo, dto.getPrescriptionNo()));
        if(Objects.isNull(outPrescription)){
            return ResponseData.error("处方不存在!");
        }
        // Source is compared ignoring case.
        if(!SourceEnum.ONLINE.getValue().equalsIgnoreCase(outPrescription.getSource())){
            return ResponseData.error("不是线上处方!");
        }
        // Objects.equals handles a null audit status, which is treated as already audited.
        if(!Objects.equals(PrescriptionAuditStatusEnum.AUDIT_WAIT.getValue(), outPrescription.getPrescriptionAuditStatus())){
            return ResponseData.error("该处方已审核!");
        }
        // Spring BeanUtils copies every dto property with a matching name, null values included,
        // onto the loaded row before updateById writes it.
        BeanUtils.copyProperties(dto, outPrescription);
        // Returns the updated row count.
        return ResponseData.success(Integer.valueOf(outPrescriptionMapper.updateById(outPrescription)));
    }


    //查询处方信息
    @Override
    public ResponseData<PrescriptionInfoVo> queryPrescriptionInfo(String prescriptionNo) {
        // Like queryPrescriptionsByJSKFNo, but a missing prescription returns an error, the
        // payment method name is added and amount is the sum of drug line totals, so lines of
        // 12.00 and 8.50 give 20.50.
        PrescriptionInfoVo prescriptionInfoVo = outPrescriptionMapper.queryPrescriptionInfo(prescriptionNo);
        if(Objects.isNull(prescriptionInfoVo)){
            return ResponseData.error("处方不存在!");
        }
        QueryWrapper<OutPrescriptionDrug> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status",OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("prescription_no",prescriptionNo);
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryWrapper);
        prescriptionInfoVo.setDrugList(outPrescriptionDrugs);
        if(prescriptionInfoVo.getPrescribingDoctorId()!=null){
            SysDoctorDto request = new SysDoctorDto();
            request.setId(prescriptionInfoVo.getPrescribingDoctorId());
            ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(request);
            if(Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()){
                return ResponseData.error("查询开单医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
            }
            SysDoctorIdVo sysDoctorVo = sysDoctorIdVoResponseData.getData();
            prescriptionInfoVo.setPrescribingDoctorAvatar(sysDoctorVo.getAvatar());
            SysDictValueDTO dto = new SysDictValueDTO();
            dto.setType("sys_doctor_title");
            dto.setValue(sysDoctorVo.getDoctorTitle());
            // The title label again comes from tenant "1".
            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, "1");
            String label = pageResponseData.getData().getRecords().get(0).getLabel();
            prescriptionInfoVo.setPrescribingDoctorTitle(label);
        }
        if(prescriptionInfoVo.getPaymentMethod()!=null){
            prescriptionInfoVo.setPaymentMethodDesc(PaymentMethodEnum.getValueEnum(prescriptionInfoVo.getPaymentMethod()).getDesc());
        }
        BigDecimal amount = outPrescriptionDrugs.stream().map(OutPrescriptionDrug::getTotalDrugAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        prescriptionInfoVo.setAmount(amount);

        return ResponseData.success(prescriptionInfoVo);
    }



    //处方单修改
    @Override
    public int updatePrescription(NetPrescriptionDto dto) {
        // Passes the online prescription dto straight to the mapper and returns its row count.
        return outPrescriptionMapper.updatePrescription(dto);
    }


    //根据医生Id查询处方
    @Override
    public List<QueryPrescriptionsListVo> queryPrescriptionsByDoctorId(PrescriptionsDTO dto) {
        // Passes the doctor query dto straight to the mapper.
        return outPrescriptionMapper.queryPrescriptionsByDoctorId(dto);
    }


    /**
     * Constructor injection for the producer; the other dependencies are field-injected after
     * construction.
     */
    public OutPrescriptionServiceImpl(RocketMQProducer rocketMQProducer) {
        this.rocketMQProducer = rocketMQProducer;
    }

}
