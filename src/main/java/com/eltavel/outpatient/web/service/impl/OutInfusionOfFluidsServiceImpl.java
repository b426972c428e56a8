/*
 * Manages outpatient infusion sheets. It builds one row per drug per execution from a paid
 * western-medicine prescription, moves those rows through the dispensing, checking, start and end
 * steps, and answers list and paged queries. operateInfusionOfFluids first deletes a
 * prescription's existing rows and records. When generation is requested, it checks payment,
 * required fields, dictionaries and registration before insertInfusionOfFluids writes the rows and
 * one GENERATE record per group. operateInfusion checks the requested step against the rows'
 * status, updates those rows, then writes a record of the step; a matching existing record blocks
 * the same step from being recorded twice.
 */
package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionListDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionPageDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.OperateInfusionDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.SaveInfusionOfFluidsDetailDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.SaveInfusionOfFluidsDto;
import com.eltavel.outpatient.api.enums.AdmissionStatusEnum;
import com.eltavel.outpatient.api.enums.GenderEnum;
import com.eltavel.outpatient.api.enums.OutInfusionOperateCodeEnum;
import com.eltavel.outpatient.api.enums.OutInfusionStatusEnum;
import com.eltavel.outpatient.api.enums.OutOrderStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.infusionOfFluids.OutInfusionOfFluidsEntity;
import com.eltavel.outpatient.api.model.infusionOfFluids.OutInfusionOfFluidsRecordEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.vo.hsSettlement.DictValueVo;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetHospitalInfoVo;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfsuionVo;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfusionListVo;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfusionPageVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutInfusionOfFluidsMapper;
import com.eltavel.outpatient.data.repository.OutInfusionOfFluidsRecordMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.web.service.OutInfusionOfFluidsService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-request state: each method works only through the injected mappers and its own
 * arguments.
 */
@Service
public class OutInfusionOfFluidsServiceImpl implements OutInfusionOfFluidsService {

    private static final Logger log = LoggerFactory.getLogger(OutInfusionOfFluidsServiceImpl.class);

    /**
     * This is the logger handed to every ExceptionUtils.createException call in the class.
     */
    private static final Logger logger = LoggerFactory.getLogger(OutInfusionOfFluidsServiceImpl.class);

    @Resource
    private OutInfusionOfFluidsMapper outInfusionOfFluidsMapper;
    @Resource
    private OutInfusionOfFluidsRecordMapper outInfusionOfFluidsRecordMapper;
    @Resource
    private AdmissionMapper admissionMapper;
    /**
     * Used here only to read the usage, dose-unit and frequency dictionaries for a tenant.
     */
    @Resource
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;
    /**
     * Used here only to find the normal-status order of a prescription and read its payment
     * status.
     */
    @Resource
    private OutOrderMapper outOrderMapper;

    /**
     * Applies one step to one execution of one group. START and END first load that execution's
     * rows and check their status. START also requires that no earlier execution of the group is
     * still waiting. The step label is then built from the execution count, for example "第3次"
     * followed by the CHECKED label when execCount is 3. The rows are updated, the label is
     * recorded, and the label is returned. Any code other than the four steps is reported as an
     * error.
     */
    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public String operateInfusion(OperateInfusionDto dto) {
        String operateCode = dto.getOperateCode();
        Integer execCount = dto.getExecCount();
        String outpatientNo = dto.getOutpatientNo();
        String prescNo = dto.getPrescriptionNo();
        Integer groupNo = dto.getGroupNo();
        Integer operatorId = dto.getOperatorId();
        String operatorName = dto.getOperatorName();
        Integer tenantId = dto.getTenantId();
        String operateName = "";
        List<OutInfusionOfFluidsEntity> infusionList = new ArrayList<>();

        // DISPENSED and CHECKED skip the row lookup and status checks. They can therefore be
        // applied to an execution in any status, and their update's row count is not checked.
        if (OutInfusionOperateCodeEnum.START.getValue().equals(operateCode) || OutInfusionOperateCodeEnum.END.getValue().equals(operateCode)) {
            infusionList = outInfusionOfFluidsMapper.selectList(Wrappers.<OutInfusionOfFluidsEntity>lambdaQuery()
                    .eq(OutInfusionOfFluidsEntity::getOutpatientNo, outpatientNo)
                    .eq(OutInfusionOfFluidsEntity::getPrescriptionNo, prescNo)
                    .eq(OutInfusionOfFluidsEntity::getGroupNo, groupNo)
                    .eq(OutInfusionOfFluidsEntity::getExecCount, execCount));
            // START and END need at least one row for this exact outpatient, prescription, group
            // and execution count.
            if (infusionList.isEmpty()) {
                throwStatusException("操作输液单时，没有查询到对应的输液单列表信息！", outpatientNo, prescNo, groupNo, execCount);
            }

            if (OutInfusionOperateCodeEnum.START.getValue().equals(operateCode)) {
                // Finds rows of the same group with a lower execution count that are still
                // READY_INFUSION. For example, starting execution 3 is refused while execution 2
                // is still waiting, but allowed once executions 1 and 2 have both been started.
                List<OutInfusionOfFluidsEntity> frontList = outInfusionOfFluidsMapper.selectList(Wrappers.<OutInfusionOfFluidsEntity>lambdaQuery()
                        .eq(OutInfusionOfFluidsEntity::getOutpatientNo, outpatientNo)
                        .eq(OutInfusionOfFluidsEntity::getPrescriptionNo, prescNo)
                        .eq(OutInfusionOfFluidsEntity::getGroupNo, groupNo)
                        .lt(OutInfusionOfFluidsEntity::getExecCount, execCount)
                        .eq(OutInfusionOfFluidsEntity::getStatus, OutInfusionStatusEnum.READY_INFUSION.getValue())
                );
                // Each execution has one row per drug in the group, so grouping collapses those
                // rows into one entry per pending execution. The listing order of the executions
                // in the message is not fixed.
                Map<String, List<OutInfusionOfFluidsEntity>> map = frontList.stream().collect(Collectors.groupingBy(entity -> entity.getPrescriptionNo() + entity.getGroupNo() + entity.getExecCount()));
                if (!map.isEmpty()) {
                    StringBuilder errorInfoBuilder = new StringBuilder();
                    errorInfoBuilder.append("开始输液时，监测到之前存在未开始输液的订单：");
                    for (Map.Entry<String, List<OutInfusionOfFluidsEntity>> entry : map.entrySet()) {
                        OutInfusionOfFluidsEntity infusion = entry.getValue().get(0);
                        errorInfoBuilder.append("处方号：").append(prescNo).append("，第（").append(groupNo).append("）组").append("，第（").append(infusion.getExecCount()).append("）次。");
                    }
                    ExceptionUtils.createException(logger, true, "500", errorInfoBuilder.toString());
                }
                // Together with the END check below, this makes an execution move only from
                // READY_INFUSION to START_INFUSION to END_INFUSION. Starting it twice or ending it
                // before it starts is reported.
                checkInfusionStatus(infusionList, OutInfusionStatusEnum.READY_INFUSION, "开始输液", outpatientNo, prescNo, groupNo, execCount);
            } else if (OutInfusionOperateCodeEnum.END.getValue().equals(operateCode)) {
                checkInfusionStatus(infusionList, OutInfusionStatusEnum.START_INFUSION, "结束输液", outpatientNo, prescNo, groupNo, execCount);
            }
        }

        // The label embeds execCount. Because the record table has no execution-count column, this
        // label is what separates the same step on different executions in insertInfusionRecord's
        // duplicate lookup.
        if (OutInfusionOperateCodeEnum.DISPENSED.getValue().equals(operateCode)) {
            operateName = "第" + execCount + "次" + OutInfusionOperateCodeEnum.DISPENSED.getLabel();
        } else if (OutInfusionOperateCodeEnum.CHECKED.getValue().equals(operateCode)) {
            operateName = "第" + execCount + "次" + OutInfusionOperateCodeEnum.CHECKED.getLabel();
        } else if (OutInfusionOperateCodeEnum.START.getValue().equals(operateCode)) {
            operateName = "第" + execCount + "次" + OutInfusionOperateCodeEnum.START.getLabel();
        } else if (OutInfusionOperateCodeEnum.END.getValue().equals(operateCode)) {
            operateName = "第" + execCount + "次" + OutInfusionOperateCodeEnum.END.getLabel();
        } else {
            // GENERATE is not among the accepted codes; generation happens only through
            // operateInfusionOfFluids.
            String errorInfo = String.format("操作输液单时，操作编码错误！应为：（%s、%s），（%s、%s），（%s、%s），（%s、%s）！实际为：%s",
                    OutInfusionOperateCodeEnum.DISPENSED.getValue(), OutInfusionOperateCodeEnum.DISPENSED.getLabel(),
                    OutInfusionOperateCodeEnum.CHECKED.getValue(), OutInfusionOperateCodeEnum.CHECKED.getLabel(),
                    OutInfusionOperateCodeEnum.START.getValue(), OutInfusionOperateCodeEnum.START.getLabel(),
                    OutInfusionOperateCodeEnum.END.getValue(), OutInfusionOperateCodeEnum.END.getLabel(),
                    operateCode);
            ExceptionUtils.createException(logger, true, "500", errorInfo);
        }

        // The row update and the record insert run in this method's transaction, which is declared
        // to roll back on BusinessException.
        updateOperatorInfo(operateCode, operatorId, operatorName, tenantId, outpatientNo, prescNo, groupNo, execCount);

        // The label reaches insertInfusionRecord through the dto, where it is both stored and used
        // as part of the duplicate key.
        dto.setOperateName(operateName);

        insertInfusionRecord(dto);

        return operateName;
    }

    /**
     * Updates every drug row of one execution, scoped by tenant as well as outpatient,
     * prescription, group and execution count. DISPENSED and CHECKED store the operator as
     * dispenser or checker. START and END change only the status; for those steps the operator is
     * kept only in the operation record.
     */
    private void updateOperatorInfo(String operateCode, Integer operatorId, String operatorName, Integer tenantId, String outpatientNo, String prescNo, Integer groupNo, Integer execCount) {
        LambdaUpdateWrapper<OutInfusionOfFluidsEntity> updateWrapper = Wrappers.lambdaUpdate();
        updateWrapper.eq(OutInfusionOfFluidsEntity::getTenantId, tenantId)
                .eq(OutInfusionOfFluidsEntity::getOutpatientNo, outpatientNo)
                .eq(OutInfusionOfFluidsEntity::getPrescriptionNo, prescNo)
                .eq(OutInfusionOfFluidsEntity::getGroupNo, groupNo)
                .eq(OutInfusionOfFluidsEntity::getExecCount, execCount);
        if (OutInfusionOperateCodeEnum.DISPENSED.getValue().equals(operateCode)) {
            updateWrapper.set(OutInfusionOfFluidsEntity::getDispenMedicineId, operatorId)
                    .set(OutInfusionOfFluidsEntity::getDispenMedicineName, operatorName);
        } else if (OutInfusionOperateCodeEnum.CHECKED.getValue().equals(operateCode)) {
            updateWrapper.set(OutInfusionOfFluidsEntity::getCheckerId, operatorId)
                    .set(OutInfusionOfFluidsEntity::getCheckerName, operatorName);
        } else if (OutInfusionOperateCodeEnum.START.getValue().equals(operateCode)) {
            updateWrapper.set(OutInfusionOfFluidsEntity::getStatus, OutInfusionStatusEnum.START_INFUSION.getValue());
        } else if (OutInfusionOperateCodeEnum.END.getValue().equals(operateCode)) {
            updateWrapper.set(OutInfusionOfFluidsEntity::getStatus, OutInfusionStatusEnum.END_INFUSION.getValue());
        }
        // A null entity makes MyBatis-Plus write only the columns named in the wrapper's set
        // clauses.
        outInfusionOfFluidsMapper.update(null, updateWrapper);
    }

    /**
     * Reports an error when any row of the execution is not in the expected status. The status
     * shown in the message is read from the first row. If that status code has no enum label, only
     * the raw code is reported. Otherwise expected and actual code with label are both shown, for
     * example expected START_INFUSION and actual READY_INFUSION when END is sent for an execution
     * that has not started.
     */
    private void checkInfusionStatus(List<OutInfusionOfFluidsEntity> infusionList, OutInfusionStatusEnum expectedStatus, String operation, String outpatientNo, String prescNo, Integer groupNo, Integer execCount) {
        boolean errorFlag = infusionList.stream()
                .anyMatch(entity -> !expectedStatus.getValue().equals(entity.getStatus()));
        if (errorFlag) {
            OutInfusionOfFluidsEntity infusion = infusionList.get(0);
            String statusCode = infusion.getStatus();
            String statusName = Optional.ofNullable(OutInfusionStatusEnum.getEnumLabel(statusCode))
                    .map(OutInfusionStatusEnum::getLabel)
                    .orElse("");
            if (StrUtil.isEmpty(statusName)) {
                throwStatusException(operation + "时，状态编码异常！状态编码：" + statusCode, outpatientNo, prescNo, groupNo, execCount);
            }
            throwStatusException(String.format("%s时，状态编码异常！应为：（%s、%s）！实际为：（%s、%s）！",
                    operation, expectedStatus.getValue(), expectedStatus.getLabel(), statusCode, statusName), outpatientNo, prescNo, groupNo, execCount);
        }
    }

    /**
     * Appends outpatient number, prescription number, group number and execution count to every
     * status message, so each error names the exact execution involved.
     */
    private void throwStatusException(String message, String outpatientNo, String prescNo, Integer groupNo, Integer execCount) {
        String errorInfo = String.format("%s门诊号（%s），处方号（%s），组号（%s），当前执行次数（%s）！", message, outpatientNo, prescNo, groupNo, execCount);
        ExceptionUtils.createException(logger, true, "500", errorInfo);
    }

    /**
     * 插入操作记录
     */
    private void insertInfusionRecord(OperateInfusionDto dto) {
        Integer tenantId = dto.getTenantId();
        String prescNo = dto.getPrescriptionNo();
        Integer groupNo = dto.getGroupNo();
        String operateCode = dto.getOperateCode();
        String operateName = dto.getOperateName();
        // 检查是否已进行过该操作
        OutInfusionOfFluidsRecordEntity dbRecord = outInfusionOfFluidsRecordMapper.selectOne(Wrappers.<OutInfusionOfFluidsRecordEntity>lambdaQuery()
                .eq(OutInfusionOfFluidsRecordEntity::getTenantId, tenantId)
                .eq(OutInfusionOfFluidsRecordEntity::getPrescriptionNo, prescNo)
                .eq(OutInfusionOfFluidsRecordEntity::getGroupNo, groupNo)
                .eq(OutInfusionOfFluidsRecordEntity::getOperationCode, operateCode)
                .eq(OutInfusionOfFluidsRecordEntity::getOperationName, operateName));
        if (dbRecord != null) {
            String errorInfo = String.format("操作输液单时，当前处方（%s）中第（%s）组药品已进行过该操作：（%s、%s）！",
                    prescNo, groupNo, operateCode, operateName);
            ExceptionUtils.createException(logger, true, "500", errorInfo);
        }
        OutInfusionOfFluidsRecordEntity record = new OutInfusionOfFluidsRecordEntity();
        record.setTenantId(tenantId);
        record.setCreateId(dto.getOperatorId());
        record.setCreateName(dto.getOperatorName());
        record.setPrescriptionNo(prescNo);
        record.setGroupNo(groupNo);
        record.setOperationCode(operateCode);
        record.setOperationName(operateName);
        outInfusionOfFluidsRecordMapper.insert(record);
    }

    /**
     * Returns the registration details for an outpatient with the hospital name and the infusion
     * rows attached. The rows are grouped into one entry per prescription, group and execution, in
     * the order the mapper returned them; LinkedHashMap keeps first-seen order. A missing
     * registration or missing institution for the tenant is reported.
     */
    @Override
    public GetInfsuionVo selectListByOutpatientNo(GetInfusionListDto dto) {
        String outpatientNo = dto.getOutpatientNo();
        Integer tenantId = dto.getTenantId();
        List<OutInfusionOfFluidsEntity> list = outInfusionOfFluidsMapper.selectListByOutpatientNo(dto);
        // The underscores keep keys distinct. Without them, prescription P1 with group 1 and
        // execution 12, and prescription P1 with group 11 and execution 2, would both become
        // P1112.
        Map<String, List<OutInfusionOfFluidsEntity>> map = list.stream()
                .collect(Collectors.groupingBy(entity -> entity.getPrescriptionNo() + "_" + entity.getGroupNo() + "_" + entity.getExecCount(), LinkedHashMap::new, Collectors.toList()));
        // The registration view object is itself the response; the hospital name and the execution
        // list are filled into it below.
        GetInfsuionVo infsuionVo = admissionMapper.selectByOutpatientNo(tenantId, outpatientNo);
        if (infsuionVo == null) {
            ExceptionUtils.createException(logger, true, "500", "查询门诊输液单时，根据门诊号没有查询到对应的挂号记录！门诊号：" + outpatientNo);
        }
        GetHospitalInfoVo hospitalInfoVo = outInfusionOfFluidsMapper.selectHosptialById(tenantId);
        if (hospitalInfoVo == null) {
            ExceptionUtils.createException(logger, true, "500", "根据租户ID没有查询到对应的机构信息！租户ID：" + tenantId);
        }
        String hospitalName = hospitalInfoVo.getName();
        infsuionVo.setHospitalName(hospitalName);
        List<GetInfusionListVo> infusionListVoList = new ArrayList<>();
        for (Map.Entry<String, List<OutInfusionOfFluidsEntity>> entry : map.entrySet()) {
            List<OutInfusionOfFluidsEntity> infusionList = entry.getValue();
            // The first row stands for the whole execution. Status, dispenser and checker are
            // written to all rows of an execution together by updateOperatorInfo, so every row
            // carries the same values.
            OutInfusionOfFluidsEntity infusion = infusionList.get(0);
            GetInfusionListVo infusionListVo = new GetInfusionListVo();
            infusionListVo.setTotalExecCount(infusion.getTotalExecCount());
            infusionListVo.setExecCount(infusion.getExecCount());
            String statusCode = infusion.getStatus();
            // Status codes without an enum entry are shown with the fixed label 状态异常 rather than
            // being reported as an error.
            String statusName = Optional.ofNullable(OutInfusionStatusEnum.getEnumLabel(statusCode))
                    .map(OutInfusionStatusEnum::getLabel)
                    .orElse("状态异常");
            infusionListVo.setStatusCode(statusCode);
            infusionListVo.setStatusName(statusName);
            infusionListVo.setPrescriptionNo(infusion.getPrescriptionNo());
            infusionListVo.setGroupNo(infusion.getGroupNo());
            infusionListVo.setDispenMedicineId(infusion.getDispenMedicineId());
            infusionListVo.setDispenMedicineName(infusion.getDispenMedicineName());
            infusionListVo.setCheckerId(infusion.getCheckerId());
            infusionListVo.setCheckerName(infusion.getCheckerName());
            // All drug rows of the execution are returned with it, so the client sees each drug of
            // the group.
            infusionListVo.setInfusionOfFluidsList(infusionList);

            infusionListVoList.add(infusionListVo);
        }
        infsuionVo.setInfusionListVoList(infusionListVoList);
        return infsuionVo;
    }

    /**
     * Current page and page size are taken from the dto with intValue, so both must be present.
     * The mapper's result list becomes the page's records.
     */
    @Override
    public Page<GetInfusionPageVo> selectPageList(GetInfusionPageDto dto) {
        Page<GetInfusionPageVo> page = new Page<>(dto.getCurrent().intValue(), dto.getSize().intValue());
        List<GetInfusionPageVo> list = outInfusionOfFluidsMapper.selectPageList(page, dto);
        page.setRecords(list);
        return page;
    }

    /**
     * Always deletes the prescription's infusion rows and operation records first. A call whose
     * generate flag is not "1" therefore only clears the sheet. A call with "1" rebuilds it from
     * scratch, which also discards every dispensing, checking, start and end record already made.
     * Rows are deleted by tenant, outpatient and prescription; records by tenant and prescription
     * only.
     */
    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public void operateInfusionOfFluids(SaveInfusionOfFluidsDto dto) {
        Integer tenantId = dto.getTenantId();
        String outpatientNo = dto.getOutpatientNo();
        String prescNo = dto.getPrescriptionNo();
        // 1.删除已有的输液单和操作记录
        outInfusionOfFluidsMapper.delete(Wrappers.<OutInfusionOfFluidsEntity>lambdaQuery()
                .eq(OutInfusionOfFluidsEntity::getTenantId, tenantId)
                .eq(OutInfusionOfFluidsEntity::getOutpatientNo, outpatientNo)
                .eq(OutInfusionOfFluidsEntity::getPrescriptionNo, prescNo));
        outInfusionOfFluidsRecordMapper.delete(Wrappers.<OutInfusionOfFluidsRecordEntity>lambdaQuery()
                .eq(OutInfusionOfFluidsRecordEntity::getTenantId, tenantId)
                .eq(OutInfusionOfFluidsRecordEntity::getPrescriptionNo, prescNo));
        // 2.生成输液单
        if ("1".equals(dto.getGenerateFlag())) {
            // 校验支付状态
            OutOrder outOrder = outOrderMapper.selectOne(Wrappers.<OutOrder>lambdaQuery()
                    .eq(OutOrder::getStatus, OutOrderStatusEnum.NORMAL.getValue())
                    .eq(OutOrder::getPrescriptionNo, prescNo));
            // Only an order in NORMAL status for this prescription is considered.
            if (outOrder == null) {
                ExceptionUtils.createException(logger, true, "500", "生成输液单时，根据处方号没有查询到对应的支付订单！处方号：" + prescNo);
            }
            // A payment status with no enum entry gets its own message before the allowed-status
            // check below.
            Integer paymentStatus = outOrder.getPaymentStatus();
            String paymentStatusLabel = Optional.ofNullable(PaymentStatusEnum.getValueEnum(paymentStatus))
                    .map(PaymentStatusEnum::getDesc)
                    .orElse("");
            if (StrUtil.isEmpty(paymentStatusLabel)) {
                ExceptionUtils.createException(logger, true, "500", "生成输液单时，对应的支付单状态编码异常！请联系管理员！处方号：" + prescNo);
            }
            // Generation continues only when the order is PAYMENT_REQUIRED or PAYMENT_PENDING; any
            // other known status is reported with expected and actual code and description.
            if (!PaymentStatusEnum.PAYMENT_REQUIRED.getValue().equals(paymentStatus) && !PaymentStatusEnum.PAYMENT_PENDING.getValue().equals(paymentStatus)) {
                String errorInfo = String.format("生成输液单时，支付状态编码错误！应为：（%s、%s）或（%s、%s）！实际为：（%s、%s）",
                        PaymentStatusEnum.PAYMENT_REQUIRED.getValue(),
                        PaymentStatusEnum.PAYMENT_REQUIRED.getDesc(),
                        PaymentStatusEnum.PAYMENT_PENDING.getValue(),
                        PaymentStatusEnum.PAYMENT_PENDING.getDesc(),
                        paymentStatus,
                        paymentStatusLabel);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }

            // 校验必填字段
            checkRequiredField(dto);

            // 先插入输液单，后插入输液单记录
            insertInfusionOfFluids(dto);
        }
    }

    /**
     * Checks every detail line before anything is inserted. It requires a non-empty detail list;
     * drug id and name; group number; usage, dose-unit and frequency codes; a single dose greater
     * than zero; and medication days that are neither null nor zero. Each message names the drug
     * and prescription.
     */
    private void checkRequiredField(SaveInfusionOfFluidsDto dto) {
        String prescNo = dto.getPrescriptionNo();
        List<SaveInfusionOfFluidsDetailDto> detailList = dto.getDetailList();
        if (detailList == null || detailList.isEmpty()) {
            ExceptionUtils.createException(logger, true, "500", "生成输液单时，对应的输液药品列表不可为空！");
        }
        for (SaveInfusionOfFluidsDetailDto detailDto : detailList) {
            String drugId = detailDto.getDrugsId();
            if (StrUtil.isEmpty(drugId)) {
                ExceptionUtils.createException(logger, true, "500", "生成输液单时，药品编号不可为空！处方号：" + prescNo);
            }
            String drugName = detailDto.getDrugsName();
            if (StrUtil.isEmpty(drugName)) {
                ExceptionUtils.createException(logger, true, "500", "生成输液单时，药品名称不可为空！处方号：" + prescNo);
            }
            if (detailDto.getGroupNo() == null) {
                String errorInfo = String.format("生成输液单时，组号不可为空！药品名称：（%s、%s）！处方号：%s", drugId, drugName, prescNo);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            if (StrUtil.isEmpty(detailDto.getUsageCode())) {
                String errorInfo = String.format("生成输液单时，用法编码不可为空！药品名称：（%s、%s）！处方号：%s", drugId, drugName, prescNo);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            BigDecimal singleDose = detailDto.getSingleDose();
            if (singleDose == null || singleDose.compareTo(BigDecimal.ZERO) <= 0) {
                String errorInfo = String.format("生成输液单时，单次剂量不可为空或为0！药品名称：（%s、%s）！处方号：%s", drugId, drugName, prescNo);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            if (StrUtil.isEmpty(detailDto.getDoseUnitCode())) {
                String errorInfo = String.format("生成输液单时，单次剂量单位编码不可为空！药品名称：（%s、%s）！处方号：%s", drugId, drugName, prescNo);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            if (StrUtil.isEmpty(detailDto.getFrequencyCode())) {
                String errorInfo = String.format("生成输液单时，用药频率编码不可为空！药品名称：（%s、%s）！处方号：%s", drugId, drugName, prescNo);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            Integer medicationDays = detailDto.getMedicationDays();
            if (medicationDays == null || medicationDays == 0) {
                String errorInfo = String.format("生成输液单时，用药天数不可为空或为0！药品名称：（%s、%s）！处方号：%s", drugId, drugName, prescNo);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
        }
    }

    /**
     * Builds and stores the sheet in six steps: prescription-type check, dictionary check with
     * label filling, registration check, patient and visit data, rows per execution, and GENERATE
     * records per group. Every check runs before the first insert.
     */
    private void insertInfusionOfFluids(SaveInfusionOfFluidsDto dto) {
        Integer tenantId = dto.getTenantId();
        String prescNo = dto.getPrescriptionNo();
        Integer operatorId = dto.getOperatorId();
        String operatorName = dto.getOperatorName();
        Integer prescriptionTypeCode = dto.getPrescriptionType();

        // 1.校验处方类型
        if (!PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(prescriptionTypeCode)) {
            // Only western-medicine prescriptions can produce an infusion sheet.
            ExceptionUtils.createException(logger, true, "500", "生成输液单时，门诊处方类型编码错误！应为：1、西药，实际为：" + prescriptionTypeCode);
        }

        // 2.校验字典；用法、剂量单位、用药频率
        List<String> dictTypes = new ArrayList<>(Arrays.asList(
                "we_medicine_usage",
                "usage_unit",
                "we_medicine_frequency"
        ));
        // All three dictionaries are loaded for the tenant in one query.
        List<DictValueVo> dictValueVos = outHsSettlementInfoMapper.selectDictListByTypes(dictTypes, tenantId);
        // 将字典数据按字典类型进行分组
        Map<String, Map<String, DictValueVo>> dictDataMap = dictValueVos.stream()
                .collect(Collectors.groupingBy(
                        DictValueVo::getType,
                        Collectors.toMap(
                                DictValueVo::getValue,
                                Function.identity(),
                                (existing, replacement) -> existing
                        )
                ));
        List<SaveInfusionOfFluidsDetailDto> detailDtoList = dto.getDetailList();
        // 用法字典
        Map<String, DictValueVo> drugUsageMap = getDictMap(dictDataMap, "we_medicine_usage");
        // 剂量单位字典
        Map<String, DictValueVo> doseUnitMap = getDictMap(dictDataMap, "usage_unit");
        // 用药频率字典
        Map<String, DictValueVo> frequencyMap = getDictMap(dictDataMap, "we_medicine_frequency");
        // 字典校验及名称填充
        for (SaveInfusionOfFluidsDetailDto detail : detailDtoList) {
            String drugId = detail.getDrugsId();
            String drugName = detail.getDrugsName();
            // 用药方式（用法）
            String usageCode = detail.getUsageCode();
            DictValueVo drugUsageDictVo = drugUsageMap.get(usageCode);
            if (drugUsageDictVo == null) {
                String errorInfo = String.format("生成输液单时，药品用法编码错误！药品名称：（%s、%s），字典编码：we_medicine_usage！编码值：%s！", drugId, drugName, usageCode);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            // 获取用法名称
            detail.setDrugUsage(drugUsageDictVo.getLabel());
            // 单次剂量单位
            String doseUnitCode = detail.getDoseUnitCode();
            DictValueVo doseUnitDictVo = doseUnitMap.get(doseUnitCode);
            if (doseUnitDictVo == null) {
                String errorInfo = String.format("生成输液单时，药品单次剂量单位编码错误！药品名称：（%s、%s），字典编码：usage_unit！编码值：%s！", drugId, drugName, doseUnitCode);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            detail.setDoseUnit(doseUnitDictVo.getLabel());
            // 用药频率
            String frequencyCode = detail.getFrequencyCode();
            DictValueVo frequencyDictVo = frequencyMap.get(frequencyCode);
            if (frequencyDictVo == null) {
                String errorInfo = String.format("生成输液单时，用药频率编码错误！药品名称：（%s、%s），字典编码：we_medicine_frequency！编码值：%s！", drugId, drugName, frequencyCode);
                ExceptionUtils.createException(logger, true, "500", errorInfo);
            }
            detail.setFrequencyName(frequencyDictVo.getLabel());
        }

        // 3.校验挂号状态
        AdmissionEntity admission = admissionMapper.selectOne(Wrappers.<AdmissionEntity>lambdaQuery()
                .eq(AdmissionEntity::getTenantId, tenantId)
                .eq(AdmissionEntity::getOutpatientNo, dto.getOutpatientNo()));
        if (admission == null) {
            ExceptionUtils.createException(logger, true, "500", "生成输液单时，根据门诊号没有查询到对应的挂号记录！");
        }
        Integer admissionStatus = admission.getStatus();
        String outpatientNo = admission.getOutpatientNo();
        // Generation is refused for registrations that are still to be received, cancelled by the
        // doctor or the patient, or in RETIRMENT status.
        if (AdmissionStatusEnum.TO_BE_RECEIVED.getValue().equals(admissionStatus)
                || AdmissionStatusEnum.DOCTOR_CANCEL.getValue().equals(admissionStatus)
                || AdmissionStatusEnum.PATIENT_CANCEL.getValue().equals(admissionStatus)
                || AdmissionStatusEnum.RETIRMENT.getValue().equals(admissionStatus)) {
            String admissionStatusLabel = Optional.ofNullable(AdmissionStatusEnum.getDesc(admissionStatus))
                    .orElse("挂号状态异常！");
            String errorInfo = String.format("生成输液单时，对应的挂号记录状态异常！实际为：（%s、%s），门诊号：%s", admissionStatus, admissionStatusLabel, outpatientNo);
            ExceptionUtils.createException(logger, true, "500", errorInfo);
        }

        // 4.获取患者及就诊信息
        // 4.1 患者信息
        Integer patientId = admission.getPatientId();
        String patientName = admission.getPatientName();
        Integer patientAge = admission.getPatientAge();
        String genderCode = admission.getPatientSex();
        // A numeric gender code is parsed to Integer; a non-numeric code passes null to
        // GenderEnum.getEnum. When no description results, the code is reported as abnormal.
        String genderName = Optional.ofNullable(GenderEnum.getEnum(StrUtil.isNumeric(genderCode) ? Integer.valueOf(genderCode) : null))
                .map(GenderEnum::getDesc)
                .orElse("");
        if (StrUtil.isEmpty(genderName)) {
            ExceptionUtils.createException(logger, true, "500", "生成输液单时，患者性别编码异常！应为：1、男，2、女，实际为：" + genderCode);
        }
        // 4.2 就诊科室信息
        Integer visitDeptId = admission.getDeptId();
        String visitDeptName = admission.getDeptName();
        Integer visitDoctorId = admission.getDoctorId();
        String visitDoctorName = admission.getDoctorName();

        // 5.生成输液单列表信息（按用药天数和用药频率转换系数计算执行次数）
        List<OutInfusionOfFluidsEntity> infusionOfFluidsList = new ArrayList<>();
        // Every detail line becomes a template row that shares tenant, creator, patient and visit
        // data, then is copied once per execution.
        for (SaveInfusionOfFluidsDetailDto detail : detailDtoList) {
            OutInfusionOfFluidsEntity infusionOfFluids = new OutInfusionOfFluidsEntity();
            infusionOfFluids.setTenantId(tenantId);
            infusionOfFluids.setCreateId(operatorId);
            infusionOfFluids.setCreateName(operatorName);
            infusionOfFluids.setOutpatientNo(outpatientNo);
            infusionOfFluids.setPrescriptionNo(prescNo);
            infusionOfFluids.setGroupNo(detail.getGroupNo());
            // 药品信息
            infusionOfFluids.setDrugId(detail.getDrugsId());
            infusionOfFluids.setDrugName(detail.getDrugsName());
            infusionOfFluids.setDrugSpec(detail.getSpecifications());
            // 单次用量
            infusionOfFluids.setSingleDose(detail.getSingleDose());
            infusionOfFluids.setDoseUnitCode(detail.getDoseUnitCode());
            infusionOfFluids.setDoseUnitName(detail.getDoseUnit());
            // 用法编码
            infusionOfFluids.setUsageCode(detail.getUsageCode());
            infusionOfFluids.setUsageName(detail.getDrugUsage());
            // 输液速度
            infusionOfFluids.setDrippingVelocity(detail.getDrippingVelocity());
            // 患者信息
            infusionOfFluids.setPatientId(patientId);
            infusionOfFluids.setPatientName(patientName);
            infusionOfFluids.setPatientAge(patientAge);
            infusionOfFluids.setGenderCode(genderCode);
            infusionOfFluids.setGenderName(genderName);
            // 就诊科室信息
            infusionOfFluids.setVisitDeptId(visitDeptId);
            infusionOfFluids.setVisitDeptName(visitDeptName);
            infusionOfFluids.setVisitDoctorId(visitDoctorId);
            infusionOfFluids.setVisitDoctorName(visitDoctorName);
            // 使用频率
            String frequencyCode = detail.getFrequencyCode();
            String frequencyName = detail.getFrequencyName();
            Integer medicationDays = detail.getMedicationDays();
            DictValueVo frequencyDictVo = frequencyMap.get(frequencyCode);
            // The frequency entry is known to exist from the validation loop. Its description
            // holds the conversion factor, and new BigDecimal rejects a non-numeric value with a
            // NumberFormatException.
            String frequencyConvertStr = frequencyDictVo.getDescription();
            if (StrUtil.isEmpty(frequencyConvertStr)) {
                ExceptionUtils.createException(logger, true, "500", "生成输液单时，用药频率转换系数异常！请先进行维护！字典：we_medicine_frequency！编码值：" + frequencyCode);
            }
            BigDecimal frequencyConvert = new BigDecimal(frequencyConvertStr);
            // The execution count is rounded up. A factor of 2 over 3 days gives 6 executions; a
            // factor of 0.5 over 3 days gives 1.5, rounded up to 2.
            Integer totalExecCount = frequencyConvert.multiply(BigDecimal.valueOf(medicationDays))
                    .setScale(0, RoundingMode.CEILING)
                    .intValue();
            infusionOfFluids.setFrequencyCode(frequencyCode);
            infusionOfFluids.setFrequencyName(frequencyName);
            infusionOfFluids.setMedicationDays(medicationDays);
            infusionOfFluids.setTotalExecCount(totalExecCount);
            infusionOfFluids.setFrequencyConvert(frequencyConvert);
            // 默认状态为：待输液
            infusionOfFluids.setStatus(OutInfusionStatusEnum.READY_INFUSION.getValue());
            // 生成 TotalExecCount 条输液单记录
            for (int i = 0; i < totalExecCount; i++) {
                OutInfusionOfFluidsEntity newInfusionOfFluids = new OutInfusionOfFluidsEntity();
                BeanUtils.copyProperties(infusionOfFluids, newInfusionOfFluids);
                newInfusionOfFluids.setExecCount(i + 1);
                infusionOfFluidsList.add(newInfusionOfFluids);
            }
        }
        // All rows for every drug are written in one insertList call after every check has passed.
        outInfusionOfFluidsMapper.insertList(infusionOfFluidsList);

        // 6.生成输液单操作记录（插入生成操作，按处方中的组进行存储）
        List<Integer> groupNos = detailDtoList.stream()
                .map(SaveInfusionOfFluidsDetailDto::getGroupNo)
                .distinct()
                .collect(Collectors.toList());
        List<OutInfusionOfFluidsRecordEntity> recordList = new ArrayList<>();
        for (Integer groupNo : groupNos) {
            OutInfusionOfFluidsRecordEntity record = new OutInfusionOfFluidsRecordEntity();
            record.setTenantId(tenantId);
            record.setCreateId(operatorId);
            record.setCreateName(operatorName);
            record.setPrescriptionNo(prescNo);
            record.setGroupNo(groupNo);
            record.setOperationCode(OutInfusionOperateCodeEnum.GENERATE.getValue());
            record.setOperationName(OutInfusionOperateCodeEnum.GENERATE.getLabel());
            recordList.add(record);
        }
        outInfusionOfFluidsRecordMapper.insertList(recordList);
    }

    /**
     * Returns the value-to-entry map for one dictionary type. An empty type name, or a type with
     * no loaded entries, is reported and asks for the dictionary to be maintained.
     */
    private Map<String, DictValueVo> getDictMap(Map<String, Map<String, DictValueVo>> dictDataMap, String type) {
        if (StrUtil.isEmpty(type)) {
            ExceptionUtils.createException(logger, true, "500", "查询字典列表时，传递的字典类型不可为空！");
        }
        Map<String, DictValueVo> dictMap = dictDataMap.get(type);
        if (dictMap == null) {
            ExceptionUtils.createException(logger, true, "500", "查询字典列表信息时，根据字典类型没有查找到对应的字典明细列表，请先进行维护！字典类型：" + type);
        }
        return dictMap;
    }

}
