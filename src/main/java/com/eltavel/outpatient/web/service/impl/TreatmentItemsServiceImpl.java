/*
 * Runs the outpatient treatment-item workflow: ordering catalogue items for an admission, listing
 * and detailing them, voiding, recording executions, printing barcodes and building print
 * templates. Saving looks up each requested item number in the remote system catalogue, then
 * writes an item row, an order whose prescription number is that item's id, and one detail row per
 * catalogue charge, and then pushes a payment notice. Void, execute and barcode calls find the
 * item by id in normal status and its normal-status order through that prescription number, check
 * the order's payment status, and update both records. Every write path ends by serialising the
 * touched items into a RocketMQ message on the treatment-items topic. List queries page through
 * PageHelper and mask patient names through HyposensitizationUtil.
 */
package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.medicalRecord.ImplementDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryExecutionDto;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.dto.treatment.PrintItemDto;
import com.eltavel.outpatient.api.dto.treatment.PrintItemsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryExecutionRecordsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryInspectionChecklistDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemRecordsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.dto.treatment.SaveTreatmentItemsDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.GenderEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentImplement;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.sysModel.request.SysDeptDto;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.respones.SysDepartmentVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.sysModel.respones.SysTreatmentChargeVo;
import com.eltavel.outpatient.api.sysModel.respones.SysTreatmentItemVo;
import com.eltavel.outpatient.api.util.HyposensitizationUtil;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmResVo;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientMedicalRecordsVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryExecutionListVo;
import com.eltavel.outpatient.api.vo.treatment.PrintTemplateVo;
import com.eltavel.outpatient.api.vo.treatment.QueryExecutionRecordsVo;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentImplementMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutMedicalRecordService;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.TreatmentItemsService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Spring service bean. The producer is injected through the constructor; all other collaborators
 * are field-injected. None of the methods keep per-call state in fields, so concurrent requests
 * share only the injected beans.
 */
@Service
public class TreatmentItemsServiceImpl implements TreatmentItemsService {

    /**
     * Logger for this class, used for the print input and for the WeChat push request and reply.
     */
    private static final Logger log = LoggerFactory.getLogger(TreatmentItemsServiceImpl.class);
    /**
     * Second logger, created for the RocketMQProducerController category, so the send-callback
     * lines appear under that class's name rather than this one.
     */
    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);

    private static final Integer maxSize = 204800; // 200KB in bytes
    private static final String topic = "rocketMQ-out-doctor";
    private static final String patientTopic = "rocketMQ-out-patientTopic";
    private static final String patientPaymentTopic = "rocketMQ-out-patientPaymentTopic";
    private static final String admissionTopic = "rocketMQ-out-admissionTopic";
    private static final String prescriptionDetailTopic = "rocketMQ-out-prescriptionDetailTopic";
    /**
     * The only topic constant the methods here send to. Save, void, execute and barcode each
     * publish on it with tag "TAG6".
     */
    private static final String treatmentItemsTopic = "rocketMQ-out-treatmentItemsTopic";

    /**
     * Target of the payment-notice HTTP POST, read from the remote.wechatPushUrl property. Startup
     * fails if the property is absent, because the placeholder has no default.
     */
    @Value("${remote.wechatPushUrl}")
    private String wechatPushUrl;

    @Autowired
    private CommonRequest commonRequest;

    /**
     * Set once in the constructor and used for every asynchronous sync message.
     */
    private final RocketMQProducer rocketMQProducer;

    public TreatmentItemsServiceImpl(RocketMQProducer rocketMQProducer) {
        this.rocketMQProducer = rocketMQProducer;
    }

    @Autowired
    private OutTreatmentItemsMapper outTreatmentItemsMapper;
    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;
    @Autowired
    private OutOrderService outOrderService;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private OutMedicalRecordService outMedicalRecordService;

    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutTreatmentImplementMapper outTreatmentImplementMapper;

    /**
     * 【0】查询诊疗项目
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<List<QueryItemsVo>> queryItems(QueryItemsDto parameter) {
        // Runs the mapper query unpaged and then enriches each row in place. The returned list is
        // the same instance the mapper produced.
        List<QueryItemsVo> outTreatmentItems = outTreatmentItemsMapper.queryItems(parameter);
        outTreatmentItems.forEach(queryItemsVo -> {
            // Copies the row id into outTreatmentId, the field that queryItemsDetails, voidItems,
            // implement and printTreatment expect callers to send back.
            queryItemsVo.setOutTreatmentId(queryItemsVo.getId());
            // The numeric category is turned into a string so that OrderTypeEnum can look it up by
            // project type. Its display name becomes the category label.
            queryItemsVo.setTreatmentCategoryName(OrderTypeEnum.getEnumByProjectType(String.valueOf(queryItemsVo.getTreatmentCategory())).getName());
        });

        return ResponseData.success(outTreatmentItems);
    }

    @Override
    public ResponseData<List<QueryFeeDetailsListVo>> queryItemsDetails(QueryItemsDto parameter) {
        // The item number is required even when outTreatmentId is set and the stored-details
        // branch never reads it.
        if (StringUtils.isEmpty(parameter.getTreatmentItemsNo())) {
            return ResponseData.error("项目编码不能为空！");
        }
        List<QueryFeeDetailsListVo> collect = new ArrayList<>();
        // Without an outTreatmentId the item has not been saved yet, so the charges come live from
        // the catalogue. With one, the charges come from the detail rows written by
        // saveTreatmentItems.
        if (null == parameter.getOutTreatmentId()) {
            // The item number must be numeric. Integer.valueOf throws NumberFormatException on
            // anything else, and that exception escapes the method.
            Integer[] ids = {Integer.valueOf(parameter.getTreatmentItemsNo())};
            ResponseData<List<SysTreatmentItemVo>> listResponseData = sysServiceFeign.selectListWithChargeItems(ids);
            // A failed or empty catalogue reply yields a success response with no data, not an
            // error.
            if (!listResponseData.isSuccess() || listResponseData.getData() == null) {
                return ResponseData.success();
            }
            for (SysTreatmentItemVo sysTreatmentItemVo : listResponseData.getData()) {
                // Any catalogue item that has no charge entries aborts the whole lookup with an
                // error, even if other items were already converted.
                if (CollectionUtils.isEmpty(sysTreatmentItemVo.getSysTreatmentChargeVoList())) {
                    return ResponseData.error("该项目未添加收费项，请重新选择");
                }
                // Each catalogue charge becomes one fee line at its base charge quantity. The
                // total amount is left unset here, because no order quantity exists yet.
                List<QueryFeeDetailsListVo> collected = sysTreatmentItemVo.getSysTreatmentChargeVoList().stream().map(chargeVo -> {
                    QueryFeeDetailsListVo queryFeeDetailsListVo = new QueryFeeDetailsListVo();
                    queryFeeDetailsListVo.setMedicalInsuranceCode(chargeVo.getMedicalInsuranceCode());
                    queryFeeDetailsListVo.setMedicalInsuranceName(chargeVo.getMedicalInsuranceName());
                    queryFeeDetailsListVo.setInsuranceDrugCode(chargeVo.getMedicalInsuranceCode());
                    queryFeeDetailsListVo.setLevel(chargeVo.getChargeItemLevel());
                    queryFeeDetailsListVo.setName(chargeVo.getChargeItemName());
                    // The charge quantity is an integer and is widened to BigDecimal for the fee
                    // line.
                    queryFeeDetailsListVo.setQuantity(new BigDecimal(chargeVo.getQuantity()));
                    queryFeeDetailsListVo.setDrugPriceAmount(chargeVo.getItemPrice());
                    return queryFeeDetailsListVo;
                }).collect(Collectors.toList());


                collect.addAll(collected);
            }
        } else {
            // Every detail row linked to the saved item is returned, in the order the database
            // gives them.
            QueryWrapper<OutTreatmentDetails> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("out_treatment_id", parameter.getOutTreatmentId());
            List<OutTreatmentDetails> outTreatmentDetails = outTreatmentDetailsMapper.selectList(queryWrapper);
            collect = outTreatmentDetails.stream().map(outTreatmentDetail -> {
                QueryFeeDetailsListVo queryFeeDetailsListVo = new QueryFeeDetailsListVo();
                // copyProperties fills the fields whose names match. The explicit setters below
                // map the stored names onto the fee-line names: treatment name to name, total
                // amount to totalDrugAmount, unit price to drugPriceAmount.
                BeanUtils.copyProperties(outTreatmentDetail, queryFeeDetailsListVo);
                queryFeeDetailsListVo.setInsuranceDrugCode(outTreatmentDetail.getMedicalInsuranceCode());
                queryFeeDetailsListVo.setName(outTreatmentDetail.getTreatmentName());
                queryFeeDetailsListVo.setQuantity(new BigDecimal(outTreatmentDetail.getQuantity()));
                queryFeeDetailsListVo.setTotalDrugAmount(outTreatmentDetail.getTotalAmount());
                queryFeeDetailsListVo.setDrugPriceAmount(outTreatmentDetail.getUnitPriceAmount());
                return queryFeeDetailsListVo;
            }).collect(Collectors.toList());

        }
        return ResponseData.success(collect);

    }

    /**
     * 【0】新增诊疗项目
     *
     * @param parameter
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<String> saveTreatmentItems(SaveTreatmentItemsDto parameter) {
        //1、查询门诊号是否存在
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
        // Rolls back on any exception. Every error that is returned instead of thrown happens
        // before the first insert, so an early return leaves no rows behind. The admission must
        // exist, the project list must be non-empty, and each project's item number must parse as
        // an integer.
        queryAdmissionEntity.eq("outpatient_no", parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            throw new RunDisplayException("门诊记录查询失败");
        }

        List<SaveTreatmentItemsDto.Project> projectList = parameter.getProjectList();
        if (CollectionUtils.isEmpty(projectList)) {
            throw new RunDisplayException("项目信息不能为空!");
        }

        // Item numbers are kept as strings for the later matching and sent as integers to the
        // catalogue. A non-numeric number throws, which triggers a rollback before anything is
        // written.
        List<String> ids = parameter.getProjectList().stream().map(SaveTreatmentItemsDto.Project::getItemsNo)
                .collect(Collectors.toList());
        Integer[] integerArray = ids.stream().map(Integer::parseInt).toArray(Integer[]::new);
        ResponseData<List<SysTreatmentItemVo>> listResponseData = sysServiceFeign.selectListWithChargeItems(integerArray);
        if (!listResponseData.isSuccess() || listResponseData.getData() == null) {
            return ResponseData.error("项目详情查询失败");
        }

        // Count check. If the catalogue returns fewer entries than were requested, an item is
        // unknown and the save is rejected.
        if (ids.size() != listResponseData.getData().size()) {
            throw new RunDisplayException("查询项目缺失！");
        }
        // Lists the items that do not carry their own executing department ("1" flag). Only when
        // such an item exists is the admission's department fetched, to take its position.
        List<SysTreatmentItemVo> sysTreatmentItemVos = listResponseData.getData().stream().filter(x -> !"1".equals(x.getExecuteDeptFlag())).collect(Collectors.toList());

        SysDepartmentVo sysDepartmentVo = new SysDepartmentVo();
        if (CollectionUtils.isNotEmpty(sysTreatmentItemVos)) {
            SysDeptDto sysDeptDto = new SysDeptDto();
            //设置id
            sysDeptDto.setId(admissionEntity.getDeptId());

            ResponseData sysDepartmentVoResponseData = sysServiceFeign.deptInfoById(sysDeptDto);
            if (Objects.isNull(sysDepartmentVoResponseData) || !sysDepartmentVoResponseData.isSuccess()) {
                return ResponseData.error("科室信息查询失败{}", JSONObject.toJSONString(sysDepartmentVoResponseData));
            }

            // The department reply is untyped, so its data is round-tripped through JSON to bind
            // it to SysDepartmentVo.
            sysDepartmentVo = JSON.parseObject(JSON.toJSONString(sysDepartmentVoResponseData.getData()), SysDepartmentVo.class);

            if (Objects.isNull(sysDepartmentVo)) {
                return ResponseData.error("科室信息查询失败{}", JSONObject.toJSONString(sysDepartmentVo));
            }
        }

        SysDepartmentVo finalSysDepartmentVo = sysDepartmentVo;
        // Index of catalogue entries by id for the per-project lookup. Collectors.toMap throws
        // IllegalStateException if the reply contains the same id twice.
        Map<Integer, SysTreatmentItemVo> itemMap = listResponseData.getData().stream().collect(Collectors.toMap(SysTreatmentItemVo::getId, Function.identity()));

        List<OutTreatmentDetails> treatmentDetails = new ArrayList<>();
        List<OutTreatmentItems> itemsList = new ArrayList<>();
        List<AdmissionEntity> admissionList = new ArrayList<>();
        for (SaveTreatmentItemsDto.Project project : parameter.getProjectList()) {
            // The project's item number is parsed again to key into the catalogue map. The count
            // check above is what makes a hit expected here.
            SysTreatmentItemVo itemVo = itemMap.get(Integer.parseInt(project.getItemsNo()));

            //2、添加项目表
            OutTreatmentItems treatmentItems = new OutTreatmentItems();
            treatmentItems.setTreatmentNo(UUIDUtils.getTreatmentNo());
            treatmentItems.setCreateId(parameter.getOperatorId());
            treatmentItems.setTenantId(parameter.getTenantId());
            treatmentItems.setItemsNo(project.getItemsNo());
            treatmentItems.setName(itemVo.getItemName());
            treatmentItems.setUnit(itemVo.getUnit());
            treatmentItems.setOutpatientNo(parameter.getOutpatientNo());
            treatmentItems.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
            treatmentItems.setTreatmentCategory(Integer.valueOf(itemVo.getTreatmentTypeCode()));
            treatmentItems.setQuantity(project.getQuantity());
            // A new item starts with all of its quantity still to execute and none executed.
            // implement() then moves one unit at a time from the first counter to the second.
            treatmentItems.setAbsenceExecutedQuantity(project.getQuantity());
            treatmentItems.setExecutedQuantity(0);
            treatmentItems.setUnitPriceAmount(itemVo.getTotalPrice());
            // The total is the catalogue unit price times the quantity. For example, 12.50 × 3 =
            // 37.50, and this value is compared with the client's total below.
            treatmentItems.setTotalAmount(treatmentItems.getUnitPriceAmount().multiply(new BigDecimal(treatmentItems.getQuantity())));

            treatmentItems.setRemark(project.getRemark());
            treatmentItems.setPrescribingDoctorId(parameter.getOperatorId());
            treatmentItems.setPrescribingDoctorName(parameter.getOperatorName());
            treatmentItems.setIssueTime(new Date());
            treatmentItems.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            treatmentItems.setPrescribingDepartmentId(parameter.getPrescribingDepartmentId());
            treatmentItems.setPrescribingDepartmentName(parameter.getPrescribingDepartmentName());
            treatmentItems.setHospitalId(parameter.getHospitalId());
            treatmentItems.setHospitalName(parameter.getHospitalName());
            treatmentItems.setDiagCode(parameter.getDiagCode());
            treatmentItems.setDiagName(parameter.getDiagName());

            // The executing department comes from the catalogue item when its flag is "1".
            // Otherwise it is the admission's department, with the position from the department
            // lookup done earlier.
            if ("1".equals(itemVo.getExecuteDeptFlag())) {
                treatmentItems.setExecutedDeptId(itemVo.getExecuteDeptId());
                treatmentItems.setExecutedDept(itemVo.getExecuteDeptName());
                treatmentItems.setExecutedDeptPosition(itemVo.getExecuteDeptPosition());
            } else {
                treatmentItems.setExecutedDeptId(admissionEntity.getDeptId());
                treatmentItems.setExecutedDept(admissionEntity.getDeptName());
                treatmentItems.setExecutedDeptPosition(finalSysDepartmentVo.getPosition());
            }
            treatmentItems.setSpecimen(itemVo.getSpecimen());
            treatmentItems.setSpecimenLabel(itemVo.getSpecimenLabel());
            treatmentItems.setInspectType(itemVo.getInspectType());
            treatmentItems.setInspectTypeLabel(itemVo.getInspectTypeLabel());
            treatmentItems.setItemsCode(itemVo.getItemCode());


            // compareTo ignores scale, so a client total of 37.5 matches a computed 37.50. Any
            // other difference throws, and the transaction rolls back the rows already inserted.
            if (treatmentItems.getTotalAmount().compareTo(project.getTotalAmount()) != 0) {
                throw new RunDisplayException("金额校验错误！");
            }


            // The insert comes before the order is built because the order's prescription number
            // is this row's generated id.
            outTreatmentItemsMapper.insert(treatmentItems);

            itemsList.add(treatmentItems);
            //3、添加订单表
            SaveOrderDto saveOrderDto = new SaveOrderDto();
            saveOrderDto.setOperatorId(parameter.getOperatorId());
            saveOrderDto.setOperatorName(parameter.getOperatorName());
            saveOrderDto.setTenantId(parameter.getTenantId());
            // The prescription number holds the item id as a string. voidItems, implement and
            // printBarcode later find the order by matching prescription_no to the item id.
            saveOrderDto.setPrescriptionNo(String.valueOf(treatmentItems.getId()));
            saveOrderDto.setOutpatientNo(parameter.getOutpatientNo());
            saveOrderDto.setPatientId(admissionEntity.getPatientId());
            saveOrderDto.setPatientName(admissionEntity.getPatientName());
            saveOrderDto.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
            saveOrderDto.setOrderAmount(treatmentItems.getTotalAmount());
            saveOrderDto.setActualOtherPayment(new BigDecimal(0));
            saveOrderDto.setRegTime(new Date());
            saveOrderDto.setPhone(admissionEntity.getPhone());
            saveOrderDto.setPatientCardNo(admissionEntity.getPatientCardNo());
            saveOrderDto.setSettleTypeCode(parameter.getSettleTypeCode());
            saveOrderDto.setSettleTypeName(parameter.getSettleTypeName());

            // The project's projectType selects the order type. This is separate from the
            // catalogue's treatmentTypeCode that was stored as the item category.
            outOrderService.saveOrder(OrderTypeEnum.getEnumByProjectType(project.getProjectType()), saveOrderDto);
            //4、添加项目费用明细表
            SysTreatmentItemVo result = listResponseData.getData().stream()
                    .filter(item -> itemVo.getItemCode().equals(item.getItemCode()))
                    .findFirst()
                    .orElse(new SysTreatmentItemVo());

            // Because itemVo is itself one of the reply entries, the search above always finds an
            // entry with its item code. One detail row is built per catalogue charge of that
            // entry.
            List<OutTreatmentDetails> detailsList = result.getSysTreatmentChargeVoList().stream().map(chargeVo -> {
                OutTreatmentDetails outTreatmentDetails = new OutTreatmentDetails();
                outTreatmentDetails.setCreateId(parameter.getOperatorId());
                outTreatmentDetails.setTenantId(parameter.getTenantId());
                outTreatmentDetails.setOutTreatmentId(treatmentItems.getId());
                outTreatmentDetails.setUnit(chargeVo.getUnit());
                outTreatmentDetails.setTreatmentName(chargeVo.getChargeItemName());
                outTreatmentDetails.setMedicalInsuranceCode(chargeVo.getMedicalInsuranceCode());
                outTreatmentDetails.setMedicalInsuranceName(chargeVo.getMedicalInsuranceName());
                outTreatmentDetails.setInsuranceCode(chargeVo.getMedicalInsuranceCode());
                outTreatmentDetails.setInsuranceName(chargeVo.getMedicalInsuranceName());
                outTreatmentDetails.setMedicalInsuranceType(chargeVo.getMedicalInsuranceTypeCode());
                outTreatmentDetails.setMedicalInsuranceTypeName(chargeVo.getMedicalInsuranceTypeName());
                outTreatmentDetails.setLevel(chargeVo.getChargeItemLevel());

                // The quantity is taken from the first project with the same item number, falling
                // back to 1. For example, a charge quantity of 2 on a project quantity of 3 gives
                // a detail quantity of 6 and a total of 6 × the charge price.
                Integer quantity = projectList.stream()
                        .filter(obj -> treatmentItems.getItemsNo().equals(obj.getItemsNo()))
                        .map(SaveTreatmentItemsDto.Project::getQuantity)
                        .findFirst().orElse(1);
                outTreatmentDetails.setQuantity(chargeVo.getQuantity() * quantity);

                outTreatmentDetails.setUnitPriceAmount(chargeVo.getItemPrice());
                outTreatmentDetails.setTotalAmount(outTreatmentDetails.getUnitPriceAmount().multiply(new BigDecimal(outTreatmentDetails.getQuantity())));
                outTreatmentDetails.setTreatmentCode(chargeVo.getChargeItemCode());
                return outTreatmentDetails;
            }).collect(Collectors.toList());

            // Details from every project are collected and inserted together after the loop. The
            // payment notice that follows is sent per project, after its order is saved.
            treatmentDetails.addAll(detailsList);
            //推送微信缴费通知
            pushWeChatMessage(saveOrderDto, admissionEntity);
        }


        // One batch insert writes every project's charge detail rows. Each row already carries its
        // parent item id from the loop.
        outTreatmentDetailsMapper.batchInsert(treatmentDetails);
        //检验检查同步his
        try {

            // Everything from here on is wrapped in a catch-all. A failure while building or
            // sending the sync message is printed, and the saved rows still commit.
            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();

            itemsList.forEach(item -> {
                //设置项目状态名称
                Integer status = item.getStatus();
                // Maps status codes 0 to 3 to display labels for the message consumer. Any other
                // code leaves statusName unset.
                switch (status) {
                    case 0:
                        item.setStatusName("删除");
                        break;
                    case 1:
                        item.setStatusName("正常");
                        break;
                    case 2:
                        item.setStatusName("已过期");
                        break;
                    case 3:
                        item.setStatusName("已作废");
                        break;
                    default:
                        break;
                }
                //设置本地项目表id
                Integer id = item.getId();
                // The id is normally present after the insert. If it is missing, the row is found
                // again by outpatient number, status, item number and item code.
                if (id == null) {
                    OutTreatmentItems items = outTreatmentItemsMapper.selectOne(Wrappers.<OutTreatmentItems>lambdaQuery()
                            .eq(OutTreatmentItems::getOutpatientNo, item.getOutpatientNo())
                            .eq(OutTreatmentItems::getStatus, item.getStatus())
                            .eq(OutTreatmentItems::getItemsNo, item.getItemsNo())
                            .eq(OutTreatmentItems::getItemsCode, item.getItemsCode()));
                    item.setId(items.getId());
                }
                //设置单位名称
                String unit = item.getUnit();
                // Looks up the unit's label in the "charge_unit" dictionary of the caller's tenant
                // and takes the first record. An empty result throws, and the outer catch then
                // skips the whole message.
                if (StringUtils.isNotBlank(unit)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setValue(unit);
                    dto.setType("charge_unit");

                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, parameter.getTenantId() + "");

                    String label = pageResponseData.getData().getRecords().get(0).getLabel();
                    item.setUnitName(label);
                }
            });

            treatmentDetails.forEach(detail -> {
                Integer id = detail.getId();
                //设置本地费用表id
                if (id == null) {
                    // Detail rows come from a batch insert, so each row whose id is missing is
                    // found again by parent item id, charge name and total amount.
                    OutTreatmentDetails outTreatmentDetails = outTreatmentDetailsMapper.selectOne(Wrappers.<OutTreatmentDetails>lambdaQuery()
                            .eq(OutTreatmentDetails::getOutTreatmentId, detail.getOutTreatmentId())
                            .eq(OutTreatmentDetails::getTreatmentName, detail.getTreatmentName())
                            .eq(OutTreatmentDetails::getTotalAmount, detail.getTotalAmount()));
                    detail.setId(outTreatmentDetails.getId());
                }
                //设置单位名称
                String unit = detail.getUnit();
                if (StringUtils.isNotBlank(unit)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setValue(unit);
                    dto.setType("charge_unit");

                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, parameter.getTenantId() + "");

                    String label = pageResponseData.getData().getRecords().get(0).getLabel();
                    detail.setUnitName(label);
                }
            });
            // The message is a one-element list holding a patient wrapper with the new items,
            // their details and the full admission record.
            patientEntity.setItemsList(itemsList);
            patientEntity.setTreatmentDetailsList(treatmentDetails);

            // Only this path sends real admission data. Void, execute and barcode send an empty
            // admission object in its place.
            admissionList.add(admissionEntity);
            patientEntity.setAdmissionList(admissionList);
            list.add(patientEntity);

            // The whole list is serialised with fastjson, and a 15-length random string from
            // UUIDUtils is passed as the send's last argument.
            String msg = JSONObject.toJSONString(list);
            String uuid = UUIDUtils.getRandom(15, true);
            // The send is asynchronous, with 5000 and 1 as its timeout and level arguments. The
            // callbacks only log, so a delivery failure never reaches the caller or the
            // transaction.
            rocketMQProducer.asyncSendCallbackTimeoutLevel(treatmentItemsTopic, "TAG6", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success is returned whatever the outcome of the WeChat push and the sync message.
        return ResponseData.success("操作完成！");

    }

    /**
     * Builds and posts the outpatient payment notice for one saved order. The whole body is inside
     * a catch-all, so a missing order, a null field or an HTTP error is printed and the save goes
     * on.
     */
    private void pushWeChatMessage(SaveOrderDto saveOrderDto, AdmissionEntity admissionEntity) {
        try {
            LambdaQueryWrapper<OutOrder> outOrderLambdaQueryWrapper = new LambdaQueryWrapper<>();
            // Finds the normal-status order for this prescription number, limited to one row. It
            // must run after saveOrder so that the order exists.
            outOrderLambdaQueryWrapper.eq(OutOrder::getPrescriptionNo, saveOrderDto.getPrescriptionNo())
                    .eq(OutOrder::getStatus, OutpatientDataStatusEnum.NORMAL.getValue())
                    .last("limit 1");
            OutOrder outOrder = outOrderMapper.selectOne(outOrderLambdaQueryWrapper);
            //发送微信消息
            JSONObject sonJson = new JSONObject();
            sonJson.put("orderNo", outOrder.getOrderNo());
            sonJson.put("patientName", admissionEntity.getPatientName());
            sonJson.put("patientId", admissionEntity.getPatientId());
            // Order-type codes 10 to 54 map to display labels. Any other code, including 52, gets
            // the generic medical-fee label.
            switch (outOrder.getOrderType()) {
                case "10":
                    sonJson.put("orderType", "挂号");
                    break;
                case "20":
                    sonJson.put("orderType", "西药处方");
                    break;
                case "30":
                    sonJson.put("orderType", "中药处方");
                    break;
                case "40":
                    sonJson.put("orderType", "中成药处方");
                    break;
                case "50":
                    sonJson.put("orderType", "检验费");
                    break;
                case "51":
                    sonJson.put("orderType", "检查费");
                    break;
                case "53":
                    sonJson.put("orderType", "治疗费");
                    break;
                case "54":
                    sonJson.put("orderType", "手术费");
                    break;
                default:
                    sonJson.put("orderType", "医疗费用");
            }
            sonJson.put("orderDate", outOrder.getCreateTime());
            // The amount is rounded to two places HALF_UP. For example, 12.345 becomes 12.35 and
            // 37.5 becomes 37.50.
            sonJson.put("amount", outOrder.getAmount().setScale(2, RoundingMode.HALF_UP));
            JSONObject totalJson = new JSONObject();
            totalJson.put("cardNo", admissionEntity.getPatientCardNo());
            // The inner payload is embedded as a JSON string, not a nested object, next to the
            // card number and the fixed type value.
            totalJson.put("jsonString", JSONObject.toJSONString(sonJson));
            totalJson.put("type", "mzjf");
            log.info("推送门诊缴费通知" + JSONObject.toJSONString(totalJson) + "___" + wechatPushUrl);
            // Hutool's HttpUtil.post sends the JSON body synchronously. The reply is only logged.
            String post = HttpUtil.post(wechatPushUrl, JSONObject.toJSONString(totalJson));
            log.info("推送门诊缴费返回" + JSONObject.toJSONString(post));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 【0】项目作废
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<String> voidItems(QueryItemsDto parameter) {
        // Only emptiness of the item number is checked. The item itself is looked up by
        // outTreatmentId.
        if (StringUtils.isEmpty(parameter.getTreatmentItemsNo())) {
            return ResponseData.error("治疗项目编码不能为空！");
        }
        QueryWrapper<OutTreatmentItems> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        // Only items still in normal status can be found, so voiding twice returns the not-found
        // error.
        queryWrapper.eq("id", parameter.getOutTreatmentId());

        OutTreatmentItems outTreatmentItems = outTreatmentItemsMapper.selectOne(queryWrapper);
        if (outTreatmentItems == null) {
            return ResponseData.error("没有找到项目");
        }
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        // An in() with the single item id works as an equality on prescription_no, matching the
        // string that saveTreatmentItems wrote. selectOne throws if more than one normal order
        // matches.
        queryOrder.in("prescription_no", outTreatmentItems.getId())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        OutOrder outOrder = outOrderMapper.selectOne(queryOrder);
        if (outOrder == null) {
            return ResponseData.error("没有找到订单");
        }

        // Voiding is allowed only while the order is still pending payment. Paid or refunded
        // orders are refused before anything changes.
        if (!outOrder.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_PENDING.getValue())) {
            return ResponseData.error("当前状态不允许操作！");
        }

        // The order is voided before the item. Both updates go through updateById with the
        // entities just loaded, so fields changed elsewhere since loading are written back as
        // loaded.
        outOrder.setStatus(OutpatientDataStatusEnum.STATUS_VOID.getValue());
        outOrderMapper.updateById(outOrder);
        outTreatmentItems.setStatus(PaymentRecordsStatusEnum.STATUS_VOID.getValue());
        outTreatmentItems.setUpdateId(parameter.getOperatorId());
        outTreatmentItemsMapper.updateById(outTreatmentItems);
        //检验检查同步his
        try {

            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();
            List<AdmissionEntity> admissionList = new ArrayList<>();
            AdmissionEntity admissionEntity = new AdmissionEntity();

            List<OutTreatmentItems> itemsList = new ArrayList<>();
            itemsList.add(outTreatmentItems);
            // Same enrichment as in saveTreatmentItems, applied to the one voided item. Its status
            // is now the void value, so the label reflects that value.
            itemsList.forEach(item -> {
                Integer status = item.getStatus();
                switch (status) {
                    case 0:
                        item.setStatusName("删除");
                        break;
                    case 1:
                        item.setStatusName("正常");
                        break;
                    case 2:
                        item.setStatusName("已过期");
                        break;
                    case 3:
                        item.setStatusName("已作废");
                        break;
                    default:
                        break;
                }
                //设置本地项目表id
                Integer id = item.getId();
                if (id == null) {
                    OutTreatmentItems items = outTreatmentItemsMapper.selectOne(Wrappers.<OutTreatmentItems>lambdaQuery()
                            .eq(OutTreatmentItems::getOutpatientNo, item.getOutpatientNo())
                            .eq(OutTreatmentItems::getStatus, item.getStatus())
                            .eq(OutTreatmentItems::getItemsNo, item.getItemsNo())
                            .eq(OutTreatmentItems::getItemsCode, item.getItemsCode()));
                    item.setId(items.getId());
                }
                //设置单位名称
                String unit = item.getUnit();
                if (StringUtils.isNotBlank(unit)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setValue(unit);
                    dto.setType("charge_unit");

                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, parameter.getTenantId() + "");

                    String label = pageResponseData.getData().getRecords().get(0).getLabel();
                    item.setUnitName(label);
                }
            });

            patientEntity.setItemsList(itemsList);
            //不传患者信息
            admissionList.add(admissionEntity);
            patientEntity.setAdmissionList(admissionList);
            list.add(patientEntity);

            // The message carries the single item and an empty admission object, on the same topic
            // and tag as the save path.
            String msg = JSONObject.toJSONString(list);
            String uuid = UUIDUtils.getRandom(15, true);
            rocketMQProducer.asyncSendCallbackTimeoutLevel(treatmentItemsTopic, "TAG6", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseData.success("操作完成");
    }

    /**
     * 执行查询列表
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<PageResult<QueryExecutionListVo>> queryExecutionList(QueryExecutionDto parameter) {
        // The times are widened to whole days only when both are present, by appending " 00:00:00"
        // to the start and " 23:59:59" to the end. If either is empty, both are passed unchanged.
        if (StringUtil.isEmpty(parameter.getStartTime()) || StringUtil.isEmpty(parameter.getEndTime())) {
        } else {
            parameter.setStartTime(parameter.getStartTime() + " 00:00:00");
            parameter.setEndTime(parameter.getEndTime() + " 23:59:59");
        }

        // This check runs after the dates are padded, so the parameter object is changed even when
        // the request is rejected.
        if (parameter.getCurrent() == null || parameter.getSize() == null) {
            return ResponseData.error("页码不能为空");
        }
        // PageHelper paginates the next mapper query on this thread, so startPage must sit
        // directly before queryExecutionList.
        PageHelper.startPage(parameter.getCurrent(), parameter.getSize());

        List<QueryExecutionListVo> queryExecutionList = outTreatmentItemsMapper.queryExecutionList(parameter);

        for (QueryExecutionListVo record : queryExecutionList) {
            // Patient names are masked in place before the page result is built.
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            record.setPatientName(patientName);
        }

        PageInfo<QueryExecutionListVo> pageInfo = new PageInfo<>(queryExecutionList);
        // 转换VO
        PageResult<QueryExecutionListVo> pageResult = new PageResult<>(parameter.getCurrent(), parameter.getSize());
        // PageInfo reads the total from PageHelper's page list. It goes through a string to become
        // an int, which throws if the total exceeds the int range.
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());

        pageResult.setRecords(queryExecutionList);
        pageResult.setCurrent(parameter.getCurrent());
        pageResult.setSize(parameter.getSize());
        return ResponseData.success(pageResult);
    }

    @Override
    public ResponseData<PageResult<QueryItemsVo>> queryItemRecords(QueryItemRecordsDto parameter) {
        // Unlike queryExecutionList, a null page number or size is passed straight to PageHelper
        // here.
        PageHelper.startPage(parameter.getCurrent(), parameter.getSize());

        List<QueryItemsVo> queryItemsVos = outTreatmentItemsMapper.queryItemRecords(parameter);
        // Names and card numbers are masked unless the query type is "excel", so export requests
        // receive the full values.
        if (!"excel".equals(parameter.getQueryType())) {
            for (QueryItemsVo record : queryItemsVos) {
                String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
                String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getPatientCardNo());
                record.setPatientName(patientName);
                record.setPatientCardNo(cardNo);
            }

        }

        PageInfo<QueryItemsVo> pageInfo = new PageInfo<>(queryItemsVos);
        // 转换VO
        PageResult<QueryItemsVo> pageResult = new PageResult<>(parameter.getCurrent(), parameter.getSize());
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());

        pageResult.setRecords(queryItemsVos);
        pageResult.setCurrent(parameter.getCurrent());
        pageResult.setSize(parameter.getSize());
        return ResponseData.success(pageResult);
    }

    @Override
    public ResponseData<String> implement(ImplementDto parameter) {
        // Records one execution of a paid item and advances its counters and its order's delivery
        // status.
        if (null == parameter.getId()) {
            return ResponseData.error("参数不能为空");
        }

        QueryWrapper<OutTreatmentItems> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        queryWrapper.eq("id", parameter.getId());

        OutTreatmentItems outTreatmentItems = outTreatmentItemsMapper.selectOne(queryWrapper);
        if (outTreatmentItems == null) {
            return ResponseData.error("没有找到项目！");
        }
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.in("prescription_no", outTreatmentItems.getId())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        OutOrder outOrder = outOrderMapper.selectOne(queryOrder);
        if (outOrder == null) {
            return ResponseData.error("没有找到订单！");
        }

        // The order must be fully paid. The constant-first equals also covers a null payment
        // status.
        if (!PaymentStatusEnum.PAYMENT_COMPLETED.getValue().equals(outOrder.getPaymentStatus())) {
            return ResponseData.error("请先支付订单！");
        }
        // With nothing left to execute, no record is written and an error is returned.
        if (outTreatmentItems.getAbsenceExecutedQuantity() < 1) {
            return ResponseData.error("项目已全部执行！");
        }

        // Each execution inserts one record holding the operator, the verifier and the remarks.
        // queryExecutionRecords pages through these records by item id.
        OutTreatmentImplement outTreatmentImplement = new OutTreatmentImplement();
        outTreatmentImplement.setTenantId(parameter.getTenantId());
        outTreatmentImplement.setOutTreatmentId(outTreatmentItems.getId());
        outTreatmentImplement.setOperatorId(parameter.getOperatorId());
        outTreatmentImplement.setOperatorName(parameter.getOperatorName());
        outTreatmentImplement.setVerifierId(parameter.getVerifierID());
        outTreatmentImplement.setVerifierName(parameter.getVerifier());
        outTreatmentImplement.setUpdateTime(new Date());
        outTreatmentImplement.setRemark(parameter.getRemarks());
        outTreatmentImplementMapper.insert(outTreatmentImplement);
        // One execution moves a unit from remaining to executed. For example, quantity 3 goes from
        // 3/0 to 2/1, then 1/2, then 0/3.
        outTreatmentItems.setAbsenceExecutedQuantity(outTreatmentItems.getAbsenceExecutedQuantity() - 1);
        outTreatmentItems.setExecutedQuantity(outTreatmentItems.getExecutedQuantity() + 1);

        OrderTypeEnum orderTypeEnum = OrderTypeEnum.getEnumByProjectType(String.valueOf(outTreatmentItems.getTreatmentCategory()));
        // Inspection orders are marked sent and time-stamped on every execution. For other
        // categories, the last unit (remaining 0) marks the order completed and sets the executed
        // time, and earlier units mark it in progress.
        switch (orderTypeEnum) {
            case REGISTERED_INSPECTION_ORDERS:
                outOrder.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_SENT.getValue());
                outTreatmentItems.setExecutedTime(new Date());
                break;
            default:
                if (outTreatmentItems.getAbsenceExecutedQuantity() < 1) {
                    outOrder.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_COMPLETED.getValue());
                    outTreatmentItems.setExecutedTime(new Date());
                } else {
                    outOrder.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_IN_PROGRESS.getValue());
                }
        }

        // The item is saved before the sync message. The order's new delivery status is saved only
        // after the message block.
        outTreatmentItemsMapper.updateById(outTreatmentItems);
        //检验检查同步his
        try {

            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();
            List<AdmissionEntity> admissionList = new ArrayList<>();
            AdmissionEntity admissionEntity = new AdmissionEntity();

            List<OutTreatmentItems> itemsList = new ArrayList<>();
            itemsList.add(outTreatmentItems);
            itemsList.forEach(item -> {
                Integer status = item.getStatus();
                switch (status) {
                    case 0:
                        item.setStatusName("删除");
                        break;
                    case 1:
                        item.setStatusName("正常");
                        break;
                    case 2:
                        item.setStatusName("已过期");
                        break;
                    case 3:
                        item.setStatusName("已作废");
                        break;
                    default:
                        break;
                }
                //设置本地项目表id
                Integer id = item.getId();
                if (id == null) {
                    OutTreatmentItems items = outTreatmentItemsMapper.selectOne(Wrappers.<OutTreatmentItems>lambdaQuery()
                            .eq(OutTreatmentItems::getOutpatientNo, item.getOutpatientNo())
                            .eq(OutTreatmentItems::getStatus, item.getStatus())
                            .eq(OutTreatmentItems::getItemsNo, item.getItemsNo())
                            .eq(OutTreatmentItems::getItemsCode, item.getItemsCode()));
                    item.setId(items.getId());
                }
                String unit = item.getUnit();
                if (StringUtils.isNotBlank(unit)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setValue(unit);
                    dto.setType("charge_unit");

                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, parameter.getTenantId() + "");

                    String label = pageResponseData.getData().getRecords().get(0).getLabel();
                    item.setUnitName(label);
                }
            });

            patientEntity.setItemsList(itemsList);
            //不传患者信息
            admissionList.add(admissionEntity);
            patientEntity.setAdmissionList(admissionList);
            list.add(patientEntity);

            String msg = JSONObject.toJSONString(list);
            String uuid = UUIDUtils.getRandom(15, true);
            rocketMQProducer.asyncSendCallbackTimeoutLevel(treatmentItemsTopic, "TAG6", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The order update runs outside the catch-all, so its failure surfaces after the item
        // update has been written.
        outOrderMapper.updateById(outOrder);
        return ResponseData.success("操作完成");
    }

    @Override
    public ResponseData<String> printBarcode(ImplementDto parameter) {
        // Stamps the print time on a paid item, marks its order printed, and returns the item's
        // stored barcode number.
        if (null == parameter.getId()) {
            return ResponseData.error("参数不能为空");
        }
        QueryWrapper<OutTreatmentItems> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        queryWrapper.eq("id", parameter.getId());


        OutTreatmentItems outTreatmentItems = outTreatmentItemsMapper.selectOne(queryWrapper);
        if (outTreatmentItems == null) {
            return ResponseData.error("没有找到项目！");
        }

        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.in("prescription_no", outTreatmentItems.getId())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        OutOrder outOrder = outOrderMapper.selectOne(queryOrder);
        if (outOrder == null) {
            return ResponseData.error("没有找到订单！");
        }

        if (!PaymentStatusEnum.PAYMENT_COMPLETED.getValue().equals(outOrder.getPaymentStatus())) {
            return ResponseData.error("请先支付订单！");
        }

        // The printing time is overwritten on each call, so reprints keep only the latest time.
        outTreatmentItems.setPrintingTime(new Date());
        outTreatmentItemsMapper.updateById(outTreatmentItems);
        //检验检查同步his
        try {

            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();
            List<AdmissionEntity> admissionList = new ArrayList<>();
            AdmissionEntity admissionEntity = new AdmissionEntity();

            List<OutTreatmentItems> itemsList = new ArrayList<>();
            itemsList.add(outTreatmentItems);
            itemsList.forEach(item -> {
                Integer status = item.getStatus();
                switch (status) {
                    case 0:
                        item.setStatusName("删除");
                        break;
                    case 1:
                        item.setStatusName("正常");
                        break;
                    case 2:
                        item.setStatusName("已过期");
                        break;
                    case 3:
                        item.setStatusName("已作废");
                        break;
                    default:
                        break;
                }
                //设置本地项目表id
                Integer id = item.getId();
                if (id == null) {
                    OutTreatmentItems items = outTreatmentItemsMapper.selectOne(Wrappers.<OutTreatmentItems>lambdaQuery()
                            .eq(OutTreatmentItems::getOutpatientNo, item.getOutpatientNo())
                            .eq(OutTreatmentItems::getStatus, item.getStatus())
                            .eq(OutTreatmentItems::getItemsNo, item.getItemsNo())
                            .eq(OutTreatmentItems::getItemsCode, item.getItemsCode()));
                    item.setId(items.getId());
                }
                String unit = item.getUnit();
                if (StringUtils.isNotBlank(unit)) {
                    SysDictValueDTO dto = new SysDictValueDTO();
                    dto.setValue(unit);
                    dto.setType("charge_unit");

                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, parameter.getTenantId() + "");

                    String label = pageResponseData.getData().getRecords().get(0).getLabel();
                    item.setUnitName(label);
                }
            });

            patientEntity.setItemsList(itemsList);
            //不传患者信息
            admissionList.add(admissionEntity);
            patientEntity.setAdmissionList(admissionList);
            list.add(patientEntity);

            String msg = JSONObject.toJSONString(list);
            String uuid = UUIDUtils.getRandom(15, true);
            rocketMQProducer.asyncSendCallbackTimeoutLevel(treatmentItemsTopic, "TAG6", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【诊疗项目】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The delivery status is set to printed whatever its earlier value, including after
        // executions.
        outOrder.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_PRINTED.getValue());
        outOrderMapper.updateById(outOrder);
        // The barcode number is not generated here. It is whatever the item row already holds, and
        // may be null.
        return ResponseData.success(outTreatmentItems.getBarcodeNumber());
    }

    /**
     * 查看本科室开方申请单 【03】
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<List<QueryItemsVo>> queryInspectionChecklist(QueryInspectionChecklistDto parameter) {
        // Same whole-day widening as in queryExecutionList, applied only when both times are
        // given.
        if (StringUtil.isEmpty(parameter.getStartTime()) || StringUtil.isEmpty(parameter.getEndTime())) {
        } else {
            parameter.setStartTime(parameter.getStartTime() + " 00:00:00");
            parameter.setEndTime(parameter.getEndTime() + " 23:59:59");
        }

        List<QueryItemsVo> outTreatmentItems = outTreatmentItemsMapper.queryInspectionChecklist(parameter);
        // Every row's item number must be numeric. An empty result still triggers a catalogue call
        // with an empty array.
        List<String> ids = outTreatmentItems.stream().map(QueryItemsVo::getItemsNo)
                .collect(Collectors.toList());

        // Integer.parseInt throws on a non-numeric item number, and that exception escapes the
        // method.
        Integer[] integerArray = ids.stream().map(Integer::parseInt).toArray(Integer[]::new);
        ResponseData<List<SysTreatmentItemVo>> listResponseData = sysServiceFeign.selectListWithChargeItems(integerArray);
        if (!listResponseData.isSuccess() || listResponseData.getData() == null) {
            return ResponseData.error("项目详情查询失败");
        }

        // Catalogue entries keyed by id. A row whose item is missing from the reply gets a null
        // newItems.
        Map<Integer, SysTreatmentItemVo> itemMap = listResponseData.getData().stream().collect(Collectors.toMap(SysTreatmentItemVo::getId, Function.identity()));

        outTreatmentItems.forEach(queryItemsVo -> {
            SysTreatmentItemVo itemVo = itemMap.get(Integer.parseInt(queryItemsVo.getItemsNo()));
            // Attaches the current catalogue definition to each stored row, so callers see both
            // the saved values and the live item.
            queryItemsVo.setNewItems(itemVo);
            queryItemsVo.setOutTreatmentId(queryItemsVo.getId());
            queryItemsVo.setTreatmentCategoryName(OrderTypeEnum.getEnumByProjectType(String.valueOf(queryItemsVo.getTreatmentCategory())).getName());
        });

        return ResponseData.success(outTreatmentItems);
    }

    /**
     * 查询项目执行记录
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<PageResult<QueryExecutionRecordsVo>> queryExecutionRecords(QueryExecutionRecordsDto parameter) {

        // Page parameters are required because PageHelper is started on the next line.
        if (parameter.getCurrent() == null || parameter.getSize() == null) {
            return ResponseData.error("页码不能为空");
        }

        // Pages the plain selectList of execution records for one item.
        PageHelper.startPage(parameter.getCurrent(), parameter.getSize());
        QueryWrapper<OutTreatmentImplement> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("out_treatment_id", parameter.getOutTreatmentId());
        List<OutTreatmentImplement> outTreatmentImplements = outTreatmentImplementMapper.selectList(queryWrapper);

        List<QueryExecutionRecordsVo> recordsVos = outTreatmentImplements.stream().map(treatmentImplement -> {
            QueryExecutionRecordsVo queryExecutionRecordsVo = new QueryExecutionRecordsVo();
            BeanUtils.copyProperties(treatmentImplement, queryExecutionRecordsVo);
            return queryExecutionRecordsVo;
        }).collect(Collectors.toList());

        // PageInfo is built from the mapper's list, not the converted list, because only the
        // former carries PageHelper's total and page count.
        PageInfo<OutTreatmentImplement> pageInfo = new PageInfo<>(outTreatmentImplements);
        // 转换VO
        PageResult<QueryExecutionRecordsVo> pageResult = new PageResult<>(parameter.getCurrent(), parameter.getSize());
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());

        pageResult.setRecords(recordsVos);
        pageResult.setCurrent(parameter.getCurrent());
        pageResult.setSize(parameter.getSize());
        return ResponseData.success(pageResult);
    }

    @Override
    public ResponseData<List<PrintTemplateVo>> printTreatment(PrintItemsDto parameter) {

        // Builds print templates from two sources in one response: catalogue previews for items
        // not yet saved, then saved items read from the database.
        log.info("=====打印入参信息====={}", parameter);

        List<PrintTemplateVo> printTemplateVos = new ArrayList<>();

        List<PrintItemDto> list = parameter.getList();
        String outpatientNo = parameter.getOutpatientNo();

        // The admission supplies the patient and department fields for both kinds of template, and
        // a missing admission throws.
        QueryWrapper<AdmissionEntity> admissionEntityQueryWrapper = new QueryWrapper<>();
        admissionEntityQueryWrapper.eq("outpatient_no", outpatientNo);

        AdmissionEntity admissionEntity = admissionMapper.selectOne(admissionEntityQueryWrapper);
        if (Objects.isNull(admissionEntity)) {
            throw new RunDisplayException("门诊记录查询失败");
        }

        List<OutTreatmentItems> outTreatmentItems = new ArrayList<>();
        Map<Integer, List<OutTreatmentDetails>> outTreatmentDetailsMap = new HashMap<>();
        // Request entries that carry an outTreatmentId are treated as saved items. Duplicate ids
        // are collapsed, so each saved item prints once.
        List<Integer> ids = list.stream().map(PrintItemDto::getOutTreatmentId).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(ids)) {
            //查询项目
            LambdaQueryWrapper<OutTreatmentItems> outTreatmentItemsLambdaQueryWrapper = Wrappers.<OutTreatmentItems>lambdaQuery();
            outTreatmentItemsLambdaQueryWrapper.in(OutTreatmentItems::getId, ids);
            outTreatmentItems = outTreatmentItemsMapper.selectList(outTreatmentItemsLambdaQueryWrapper);

            //查询明细
            LambdaQueryWrapper<OutTreatmentDetails> outTreatmentDetailsLambdaQueryWrapper = Wrappers.<OutTreatmentDetails>lambdaQuery();
            outTreatmentDetailsLambdaQueryWrapper.in(OutTreatmentDetails::getOutTreatmentId, ids);

            List<OutTreatmentDetails> outTreatmentDetails = outTreatmentDetailsMapper.selectList(outTreatmentDetailsLambdaQueryWrapper);

            // Detail rows are grouped by parent item id. An item without details gets a null list
            // in its template.
            outTreatmentDetailsMap = outTreatmentDetails.stream().collect(Collectors.groupingBy(OutTreatmentDetails::getOutTreatmentId));
        }


        // Entries with an item number and no outTreatmentId are previews. If two such entries
        // share a number, the map keeps the first, so its quantity is used.
        List<Integer> itemNos = list.stream().filter(x -> Objects.nonNull(x.getTreatmentItemsNo()) && Objects.isNull(x.getOutTreatmentId())).map(PrintItemDto::getTreatmentItemsNo).collect(Collectors.toList());
        Map<Integer, PrintItemDto> itemMap = list.stream().filter(x -> Objects.nonNull(x.getTreatmentItemsNo()) && Objects.isNull(x.getOutTreatmentId())).collect(Collectors.toMap(PrintItemDto::getTreatmentItemsNo, Function.identity(), (a, b) -> a));

        if (CollectionUtils.isNotEmpty(itemNos)) {
            Integer[] itemIdArray = itemNos.toArray(new Integer[itemNos.size()]);

            ResponseData<List<SysTreatmentItemVo>> listResponseData = sysServiceFeign.selectListWithChargeItems(itemIdArray);
            if (!listResponseData.isSuccess() || listResponseData.getData() == null) {
                return ResponseData.error("项目详情查询失败");
            }


            // As in saveTreatmentItems, the admission's department is fetched only when some item
            // lacks its own executing department.
            List<SysTreatmentItemVo> sysTreatmentItemVos = listResponseData.getData().stream().filter(x -> !"1".equals(x.getExecuteDeptFlag())).collect(Collectors.toList());

            SysDepartmentVo sysDepartmentVo = new SysDepartmentVo();
            if (CollectionUtils.isNotEmpty(sysTreatmentItemVos)) {
                SysDeptDto sysDeptDto = new SysDeptDto();
                //设置id
                sysDeptDto.setId(admissionEntity.getDeptId());
                ResponseData sysDepartmentVoResponseData = sysServiceFeign.deptInfoById(sysDeptDto);
                if (Objects.isNull(sysDepartmentVoResponseData) || !sysDepartmentVoResponseData.isSuccess()) {
                    return ResponseData.error("科室信息查询失败{}", JSONObject.toJSONString(sysDepartmentVoResponseData));
                }

                sysDepartmentVo = JSON.parseObject(JSON.toJSONString(sysDepartmentVoResponseData.getData()), SysDepartmentVo.class);

                if (Objects.isNull(sysDepartmentVo)) {
                    return ResponseData.error("科室信息查询失败{}", JSONObject.toJSONString(sysDepartmentVo));
                }
            }


            // One preview template per catalogue entry, in the order the catalogue returns them.
            // Preview templates have no treatment number and no issue time.
            for (SysTreatmentItemVo sysTreatmentItemVo : listResponseData.getData()) {
                PrintTemplateVo printTemplateVo = new PrintTemplateVo();
                //门诊号
                printTemplateVo.setOutpatientNo(parameter.getOutpatientNo());
                //患者名
                printTemplateVo.setPatientName(admissionEntity.getPatientName());
                //性别
                printTemplateVo.setPatientSex(StringUtil.isNotEmpty(admissionEntity.getPatientSex()) ? GenderEnum.getEnum(Integer.valueOf(admissionEntity.getPatientSex())).getDesc() : "");
                //年龄
                printTemplateVo.setPatientAge(Objects.nonNull(admissionEntity.getPatientAge()) ? admissionEntity.getPatientAge() + "岁" : "");
                //诊疗种类
                printTemplateVo.setTreatmentCategory(Integer.valueOf(sysTreatmentItemVo.getTreatmentTypeCode()));
                //处方科室
                printTemplateVo.setDeptId(admissionEntity.getDeptId());
                // For previews, the admission's department and doctor stand in as prescriber,
                // while saved items use the stored prescribing fields.
                printTemplateVo.setDeptName(admissionEntity.getDeptName());
                //执行科室
                if ("1".equals(sysTreatmentItemVo.getExecuteDeptFlag())) {
                    printTemplateVo.setExecuteDeptId(sysTreatmentItemVo.getExecuteDeptId());
                    printTemplateVo.setExecuteDeptName(sysTreatmentItemVo.getExecuteDeptName());
                    printTemplateVo.setExecuteDeptPosition(sysTreatmentItemVo.getExecuteDeptPosition());
                } else {
                    printTemplateVo.setExecuteDeptId(admissionEntity.getDeptId());
                    printTemplateVo.setExecuteDeptName(admissionEntity.getDeptName());
                    printTemplateVo.setExecuteDeptPosition(sysDepartmentVo.getPosition());
                }

                //开方医生id
                printTemplateVo.setPrescribingDoctorId(admissionEntity.getDoctorId());
                printTemplateVo.setPrescribingDoctorName(admissionEntity.getDoctorName());

                //数量
                PrintItemDto printItemDto = itemMap.get(sysTreatmentItemVo.getId());
                // The quantity defaults to 1 when the request omits it. The total is the catalogue
                // price times that quantity, for example 20.00 × 2 = 40.00.
                printTemplateVo.setQuantity(Objects.nonNull(printItemDto.getQuantity()) ? printItemDto.getQuantity() : 1);
                printTemplateVo.setUnitPriceAmount(sysTreatmentItemVo.getTotalPrice());
                printTemplateVo.setTotalAmount(sysTreatmentItemVo.getTotalPrice().multiply(new BigDecimal(printTemplateVo.getQuantity())));
                printTemplateVo.setUnit(sysTreatmentItemVo.getUnit());
                printTemplateVo.setProjectName(sysTreatmentItemVo.getItemName());

                List<SysTreatmentChargeVo> sysTreatmentChargeVoList = sysTreatmentItemVo.getSysTreatmentChargeVoList();
                List<OutTreatmentDetails> detailsList = new ArrayList<>();
                // The charge details are built in memory only, with the same quantity scaling as
                // in saveTreatmentItems, and nothing is inserted.
                for (SysTreatmentChargeVo chargeVo : sysTreatmentChargeVoList) {
                    OutTreatmentDetails outTreatmentDetails = new OutTreatmentDetails();
                    outTreatmentDetails.setCreateId(parameter.getOperatorId());
                    outTreatmentDetails.setTenantId(parameter.getTenantId());
                    outTreatmentDetails.setUnit(chargeVo.getUnit());
                    outTreatmentDetails.setTreatmentName(chargeVo.getChargeItemName());
                    outTreatmentDetails.setMedicalInsuranceCode(chargeVo.getMedicalInsuranceCode());
                    outTreatmentDetails.setMedicalInsuranceName(chargeVo.getMedicalInsuranceName());
                    outTreatmentDetails.setInsuranceCode(chargeVo.getMedicalInsuranceCode());
                    outTreatmentDetails.setInsuranceName(chargeVo.getMedicalInsuranceName());
                    outTreatmentDetails.setMedicalInsuranceType(chargeVo.getMedicalInsuranceTypeCode());
                    outTreatmentDetails.setMedicalInsuranceTypeName(chargeVo.getMedicalInsuranceTypeName());
                    outTreatmentDetails.setLevel(chargeVo.getChargeItemLevel());
                    // The charge quantity is multiplied by the template quantity. For example, a
                    // charge of 2 on quantity 2 gives 4 units at the charge price.
                    outTreatmentDetails.setQuantity(chargeVo.getQuantity() * printTemplateVo.getQuantity());
                    outTreatmentDetails.setUnitPriceAmount(chargeVo.getItemPrice());
                    outTreatmentDetails.setTotalAmount(outTreatmentDetails.getUnitPriceAmount().multiply(new BigDecimal(outTreatmentDetails.getQuantity())));
                    detailsList.add(outTreatmentDetails);
                }
                printTemplateVo.setList(detailsList);
                printTemplateVo.setSamplingSpecimens(sysTreatmentItemVo.getSpecimenLabel());
                //诊断以及现病史从病历模板走
                OutpatientInfomationDto queryParameter = new OutpatientInfomationDto();
                queryParameter.setTenantId(parameter.getTenantId());
                queryParameter.setOutpatientNo(parameter.getOutpatientNo());
                // Diagnosis and present history come from the outpatient medical record, fetched
                // again for each template. A null record leaves both blank.
                ResponseData<QueryOutpatientMedicalRecordsVo> queryOutpatientMedicalRecordsVoResponseData = outMedicalRecordService.queryOutpatientMedicalRecords(queryParameter);
                QueryOutpatientMedicalRecordsVo outpatientMedicalRecordsVo = queryOutpatientMedicalRecordsVoResponseData.getData();
                if (Objects.nonNull(outpatientMedicalRecordsVo)) {
                    printTemplateVo.setDiagnosis(outpatientMedicalRecordsVo.getAllDiagnosisValue());
                    printTemplateVo.setPresentMedicalHistory(outpatientMedicalRecordsVo.getPresentMedicalHistory());
                }
                printTemplateVos.add(printTemplateVo);
            }
        }

        // Saved items are emitted in the order the database returns them, after all previews, not
        // in request order.
        for (OutTreatmentItems outTreatmentItem : outTreatmentItems) {
            PrintTemplateVo printTemplateVo = new PrintTemplateVo();
            printTemplateVo.setTreatmentNo(outTreatmentItem.getTreatmentNo());
            //门诊号
            printTemplateVo.setOutpatientNo(outTreatmentItem.getOutpatientNo());

            //患者名
            printTemplateVo.setPatientName(admissionEntity.getPatientName());
            //性别
            printTemplateVo.setPatientSex(StringUtil.isNotEmpty(admissionEntity.getPatientSex()) ? GenderEnum.getEnum(Integer.valueOf(admissionEntity.getPatientSex())).getDesc() : "");
            //年龄
            printTemplateVo.setPatientAge(Objects.nonNull(admissionEntity.getPatientAge()) ? admissionEntity.getPatientAge() + "岁" : "");
            //诊疗种类
            printTemplateVo.setTreatmentCategory(outTreatmentItem.getTreatmentCategory());
            //处方科室
            printTemplateVo.setDeptId(outTreatmentItem.getPrescribingDepartmentId());
            printTemplateVo.setDeptName(outTreatmentItem.getPrescribingDepartmentName());
            //签发时间
            printTemplateVo.setIssueTime(outTreatmentItem.getCreateTime());
            //执行科室
            printTemplateVo.setExecuteDeptId(outTreatmentItem.getExecutedDeptId());
            printTemplateVo.setExecuteDeptName(outTreatmentItem.getExecutedDept());
            printTemplateVo.setExecuteDeptPosition(outTreatmentItem.getExecutedDeptPosition());
            //开方医生id
            printTemplateVo.setPrescribingDoctorId(outTreatmentItem.getPrescribingDoctorId());
            printTemplateVo.setPrescribingDoctorName(outTreatmentItem.getPrescribingDoctorName());

            //合计金额
            printTemplateVo.setTotalAmount(outTreatmentItem.getTotalAmount());

            // The details are the rows stored at save time, so the printed amounts match what was
            // charged and not the current catalogue prices.
            List<OutTreatmentDetails> outTreatmentDetails = outTreatmentDetailsMap.get(outTreatmentItem.getId());
            //详细明细
            printTemplateVo.setList(outTreatmentDetails);
            printTemplateVo.setSamplingSpecimens(outTreatmentItem.getSpecimenLabel());
            //数量
            printTemplateVo.setQuantity(outTreatmentItem.getQuantity());
            printTemplateVo.setUnitPriceAmount(outTreatmentItem.getUnitPriceAmount());
            printTemplateVo.setTotalAmount(outTreatmentItem.getTotalAmount());
            printTemplateVo.setUnit(outTreatmentItem.getUnit());
            printTemplateVo.setProjectName(outTreatmentItem.getName());

            //诊断从病历模板走
            OutpatientInfomationDto queryParameter = new OutpatientInfomationDto();
            queryParameter.setTenantId(outTreatmentItem.getTenantId());
            queryParameter.setOutpatientNo(outTreatmentItem.getOutpatientNo());
            // The medical-record lookup uses the item's own tenant and outpatient number, not the
            // request's.
            ResponseData<QueryOutpatientMedicalRecordsVo> queryOutpatientMedicalRecordsVoResponseData = outMedicalRecordService.queryOutpatientMedicalRecords(queryParameter);
            QueryOutpatientMedicalRecordsVo outpatientMedicalRecordsVo = queryOutpatientMedicalRecordsVoResponseData.getData();
            if (Objects.nonNull(outpatientMedicalRecordsVo)) {
                printTemplateVo.setDiagnosis(outpatientMedicalRecordsVo.getAllDiagnosisValue());
                printTemplateVo.setPresentMedicalHistory(outpatientMedicalRecordsVo.getPresentMedicalHistory());
            }
            printTemplateVos.add(printTemplateVo);
        }
        return ResponseData.success(printTemplateVos);
    }

    @Override
    public ResponseData<List<OutTreatmentDfmResVo>> queryItemsByDianfumao(QueryItemsDto parameter) {
        // Rows are grouped by outpatient number into one result entry per visit.
        List<OutTreatmentDfmVo> outTreatmentItems = outTreatmentItemsMapper.queryItemsByDianfuma(parameter);
        // groupingBy collects into a HashMap, so the order of the visit entries is not tied to the
        // query's row order.
        Map<String, List<OutTreatmentDfmVo>> map = outTreatmentItems.stream()
                .collect(Collectors.groupingBy(OutTreatmentDfmVo::getOutpatientNo));
        // The initial capacity of 100 only presizes the list and sets no limit.
        List<OutTreatmentDfmResVo> list = new ArrayList<>(100);
        for (Map.Entry<String, List<OutTreatmentDfmVo>> entry : map.entrySet()) {
            OutTreatmentDfmResVo v = new OutTreatmentDfmResVo();
            v.setOutpatientNo(entry.getKey());
            v.setList(entry.getValue());
            list.add(v);
        }
        return ResponseData.success(list);
    }
}
