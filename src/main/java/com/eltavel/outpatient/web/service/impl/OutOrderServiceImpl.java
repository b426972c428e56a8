/*
 * Turns outpatient charges into order rows and reads them back as fee lists, paged fee summaries
 * and payment state. saveOrder creates or updates the single normal-status order tied to a
 * prescription number, and links a new registration order to its admission row. The fee-detail
 * methods look up orders by order number and branch on order type. Drug-type orders read
 * prescription drug rows, registration orders produce one row built from the order itself, and
 * other types read treatment detail or treatment item rows keyed by the order's prescription
 * number. paymentOrderUpdate marks the orders and the payment record that share a payment order
 * number as paid, in one transaction.
 */
package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.constants.BusinessConstant;
import com.eltavel.outpatient.api.dto.order.FeeManagemenDto;
import com.eltavel.outpatient.api.dto.order.PaymentOrderUpdateDTO;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsDto;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsListDto;
import com.eltavel.outpatient.api.dto.order.QueryOrderDto;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.WisOutOrder;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsListVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeManagementVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeOrderPaidItemsVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class OutOrderServiceImpl implements OutOrderService {

    /**
     * Used only by queryFeeDetails, to read the per-visit print flag.
     */
    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;

    @Autowired
    private OutTreatmentItemsMapper outTreatmentItemsMapper;

    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    private static Logger log = LoggerFactory.getLogger(OutOrderServiceImpl.class);

    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;


    /**
     * Upserts the order for one prescription number. It builds a complete OutOrder from the DTO,
     * then updates the existing normal-status order with that prescription number if there is one,
     * or inserts a new one otherwise. The order type decides the order type value, the entry name,
     * the delivery status and whether the admission row is linked.
     */
    @Override
    public void saveOrder(OrderTypeEnum orderTypeEnum, SaveOrderDto saveOrderDto) {
        log.info("订单保存 -->>类型:{}传参:{}", orderTypeEnum.getDesc(), JSON.toJSONString(saveOrderDto));
        OutOrder order = new OutOrder();
        order.setOrderAmount(saveOrderDto.getOrderAmount());
        order.setActualOtherPayment(saveOrderDto.getActualOtherPayment());
        // Both amounts must be non-null because add is called on them. For example, an order
        // amount of 50.00 plus 10.00 of other payment gives 60.00, and totalAmount copies the same
        // 60.00.
        order.setAmount(order.getOrderAmount().add(order.getActualOtherPayment()));
        order.setTotalAmount(order.getAmount());
        order.setCreateId(saveOrderDto.getOperatorId());
        order.setTenantId(saveOrderDto.getTenantId());
        order.setOutpatientNo(saveOrderDto.getOutpatientNo());
        order.setOrderType(orderTypeEnum.getValue());
        order.setOrderEntryName(orderTypeEnum.getName());
        order.setPrescriptionNo(saveOrderDto.getPrescriptionNo());
        order.setStatus(OutpatientDataStatusEnum.NORMAL.getValue());
        order.setPatientId(saveOrderDto.getPatientId());
        order.setPatientName(saveOrderDto.getPatientName());
        order.setMedicalRecordNo(saveOrderDto.getMedicalRecordNo());
        // Only the prescription type string "5" makes the order start as PAYMENT_REQUIRED. Any
        // other value, including null, gives PAYMENT_PENDING, because the comparison is done from
        // the literal side.
        order.setPaymentStatus("5".equals(saveOrderDto.getPrescriptionType()) ? PaymentStatusEnum.PAYMENT_REQUIRED.getValue() : PaymentStatusEnum.PAYMENT_PENDING.getValue());
        order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_SHIPPED.getValue());
        order.setRegTime(saveOrderDto.getRegTime());
        order.setPhone(saveOrderDto.getPhone());
        order.setPatientCardNo(saveOrderDto.getPatientCardNo());
        order.setSource(saveOrderDto.getSource());
        order.setRemark(saveOrderDto.getRemark());
        order.setSettleTypeCode(saveOrderDto.getSettleTypeCode());
        order.setSettleTypeName(saveOrderDto.getSettleTypeName());

        // The shipped status set above is the default. Registration orders are the one type that
        // starts in DELIVERY_REQUIRED instead.
        if (orderTypeEnum == OrderTypeEnum.REGISTERED_ORDINARY_ORDERS) {
            order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REQUIRED.getValue());
        }
        // The lookup matches on prescription number and normal status only, not on order type.
        // selectOne expects at most one normal order per prescription number, so that uniqueness
        // is the rule this upsert keeps.
        QueryWrapper<OutOrder> query = new QueryWrapper<>();
        query.eq("status",OutpatientDataStatusEnum.NORMAL.getValue());
        query.eq("prescription_no",saveOrderDto.getPrescriptionNo());
        OutOrder outOrder = outOrderMapper.selectOne(query);
        if (outOrder == null){
            log.info("订单创建-->新增订单[开始]");
            // Only a newly inserted order gets a generated order number and a charge count of one.
            // The update branch sets neither field on the object it writes.
            String orderNo =UUIDUtils.getOrderNo();
            log.info("订单创建-->>生成的订单编号:{}",orderNo);
            order.setOrderNo(orderNo);
            order.setNumberCharges(BusinessConstant.ONE);
            Integer size = outOrderMapper.insert(order);
            // An insert that reports no affected row is turned into a displayable error instead of
            // being ignored.
            if (size < 1){
                throw new RunDisplayException("新增订单失败");
            }
            // 更新就诊表的订单编号字段
            if (orderTypeEnum == OrderTypeEnum.REGISTERED_ORDINARY_ORDERS) {
                // Only on insert, and only for registration orders, the admission row named by
                // admissionId has its order number set to the new number. This is a partial entity
                // carrying just the id and orderNo. The update branch never touches the admission.
                AdmissionEntity admission = new AdmissionEntity();
                admission.setId(saveOrderDto.getAdmissionId());
                admission.setOrderNo(order.getOrderNo());
                admissionMapper.updateById(admission);
            }
        }else {
            log.info("订单修改-->>修改的编号:{}",outOrder.getId());
            // Reusing the stored id makes updateById overwrite that row with the freshly built
            // values, instead of creating a second order for the same prescription.
            order.setId(outOrder.getId());
            Integer size = outOrderMapper.updateById(order);
            if (size < 1){
                throw new RunDisplayException("修改订单失败");
            }
        }


    }

    /**
     * Returns the normal-status orders whose type is in orderType and whose prescription number is
     * in prescriptionNos. Both lists are used as IN filters, so a row must match one entry from
     * each.
     */
    @Override
    public List<OutOrder> getOrderListByPrescriptionNos(List<String> orderType, List<String> prescriptionNos) {
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("order_type", orderType);
        queryWrapper.in("prescription_no", prescriptionNos);
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        return outOrderMapper.selectList(queryWrapper);
    }

    @Override
    public ResponseData<PageResult<QueryFeeManagementVo>> feeManagement(FeeManagemenDto parameter) {
        // Date bounds are widened only when both are present. A day string gets " 00:00:00" added
        // to the start bound and " 23:59:59" to the end bound, so the range covers both whole
        // days. If only one bound is given, both are passed through unchanged.
        if (!StringUtil.isEmpty(parameter.getStarTime()) && !StringUtil.isEmpty(parameter.getEndTime())) {
            parameter.setStarTime(parameter.getStarTime() + " 00:00:00");
            parameter.setEndTime(parameter.getEndTime() + " 23:59:59");
        }
        // PageHelper applies paging to the next query run on the same thread. The mapper call must
        // therefore follow startPage directly, or the limit and count would land on a different
        // query.
        PageHelper.startPage(parameter.getCurrent(), parameter.getSize());
        List<QueryFeeManagementVo> queryFeeManagementVos = outOrderMapper.feeManagement(parameter);

        PageInfo<QueryFeeManagementVo> pageInfo = new PageInfo(queryFeeManagementVos);
        PageResult<QueryFeeManagementVo> pageResult = new PageResult<QueryFeeManagementVo>(parameter.getCurrent(), parameter.getSize());
        // The long total is narrowed through a string. A count above Integer.MAX_VALUE would make
        // parseInt throw instead of wrapping.
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());
        pageResult.setRecords(queryFeeManagementVos);
        pageResult.setCurrent(parameter.getCurrent());
        pageResult.setSize(parameter.getSize());
        return ResponseData.success(pageResult);
    }

    /**
     * Fetches the unpaid fee summary for a visit. The DTO's payment status is overwritten with
     * PAYMENT_PENDING, which also changes the caller's object. A miss returns success with an
     * empty VO, not an error. A hit has its patient card number cleared, and its print flag is
     * read from Redis.
     */
    @Override
    public ResponseData<QueryFeeDetailsVo> queryFeeDetails(QueryFeeDetailsDto parameter) {
        parameter.setPaymentStatus(PaymentStatusEnum.PAYMENT_PENDING.getValue());
        QueryFeeDetailsVo queryFeeDetailsVo = outOrderMapper.queryFeeDetails(parameter);
        if (queryFeeDetailsVo == null) {
            return ResponseData.success(new QueryFeeDetailsVo());
        }
        // The Redis key is the outpatient number followed by "_isPrintReg", so visit A1 reads
        // "A1_isPrintReg". Objects.toString with a null default leaves isPrintReg null when the
        // key is absent.
        queryFeeDetailsVo.setPatientCardNo(null);

        //是否打印挂号单
       queryFeeDetailsVo.setIsPrintReg(Objects.toString(redisUtil.get(parameter.getOutpatientNo()+"_isPrintReg"), null));
        return ResponseData.success(queryFeeDetailsVo);
    }

    /**
     * Same pending-status override as queryFeeDetails, but keyed by patient. A miss is returned as
     * success with null data, not an empty VO, and no card clearing or Redis read is done.
     */
    @Override
    public ResponseData<QueryFeeDetailsVo> queryFeeDetailsByPatientId(QueryFeeDetailsDto parameter) {
        parameter.setPaymentStatus(PaymentStatusEnum.PAYMENT_PENDING.getValue());
        QueryFeeDetailsVo queryFeeDetailsVo = outOrderMapper.queryFeeDetailsByPatientId(parameter);
        return ResponseData.success(queryFeeDetailsVo);
    }


    /**
     * Unlike its siblings, this leaves the DTO's payment status as the caller set it and returns
     * the mapper's list as is.
     */
    @Override
    public ResponseData<List<QueryFeeDetailsVo>> queryFeeDetailsByPId(QueryFeeDetailsDto parameter) {
        List<QueryFeeDetailsVo> queryFeeDetailsVos = outOrderMapper.queryFeeDetailsByPId(parameter);
        return ResponseData.success(queryFeeDetailsVos);
    }

    /**
     * Forces PAYMENT_COMPLETED so the mapper returns paid items. It uses the mapper query named
     * queryFeeDetailsByProjectID, which the service method of that name below does not use.
     */
    @Override
    public ResponseData<List<QueryFeeOrderPaidItemsVo>> queryFeePaidDetails(QueryFeeDetailsDto parameter) {
        parameter.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        List<QueryFeeOrderPaidItemsVo> queryFeeOrderPaidItemsVos = outOrderMapper.queryFeeDetailsByProjectID(parameter);
        return ResponseData.success(queryFeeOrderPaidItemsVos);
    }

    /**
     * Builds the line items of one order found by order number among normal-status orders,
     * returning an error response when none matches. The order type picks the item source.
     */
    @Override
    public ResponseData<List<QueryFeeDetailsListVo>> queryFeeDetailsByProjectID(QueryFeeDetailsListDto parameter) {
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("order_no", parameter.getOrderNo());
        OutOrder order = outOrderMapper.selectOne(queryWrapper);
        if (order == null) {
            return ResponseData.error("找不到订单!");
        }
        // Registration orders yield a single synthetic row: quantity 1, with both unit and total
        // price equal to the order's totalAmount, and empty insurance fields. Unlike the batch
        // methods, this row carries no payment status. Western, traditional and patent drug orders
        // read prescription drug rows. Every other type, including the default branch and
        // REGISTERED_OTHER_PROJECTS_ORDERS, reads treatment detail rows. The default branch also
        // logs an error.
        List<QueryFeeDetailsListVo> queryFeeDetailsListVoList = new ArrayList<>();
        // 根据订单类型判断逻辑
        switch (OrderTypeEnum.getEnum(order.getOrderType())) {
            case REGISTERED_ORDINARY_ORDERS:
                QueryFeeDetailsListVo queryFeeDetails = new QueryFeeDetailsListVo();
                queryFeeDetails.setMedicalInsuranceCode("");
                queryFeeDetails.setMedicalInsuranceName("");
                queryFeeDetails.setInsuranceDrugCode("");
                queryFeeDetails.setLevel("");
                queryFeeDetails.setName(OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getName());
                queryFeeDetails.setQuantity(new BigDecimal("1"));
                queryFeeDetails.setTotalDrugAmount(order.getTotalAmount());
                queryFeeDetails.setDrugPriceAmount(order.getTotalAmount());
                queryFeeDetailsListVoList.add(queryFeeDetails);
                break;
            case PRESCRIPTION_WESTERN_MEDICINE_ORDERS:
                queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                break;
            case REGISTERED_TRADITIONAL_ORDERS:
                queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                break;
            case REGISTERED_CHINESE_PATENT_DRUG_ORDERS:
                queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                break;
            case REGISTERED_INSPECT_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            case REGISTERED_INSPECTION_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            case REGISTERED_TREATMENT_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            case REGISTERED_OPERATION_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            case REGISTERED_ANAESTHESIA_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            case REGISTERED_MATERIAL_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            case OONLINE_REGISTERED_ORDINARY_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            case REGISTERED_MATERIAL_PROJECTS_ORDERS:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                break;
            default:
                queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                log.error("查询业务详情：未找到对应类型处理逻辑");
                break;
        }

        return ResponseData.success(queryFeeDetailsListVoList);
    }

    /**
     * 治疗项目
     *
     * @param order
     * @return
     */
    private List<QueryFeeDetailsListVo> getFeeDetailsListVos(OutOrder order) {
        // The order's prescription number is matched against out_treatment_id. For these order
        // types it therefore holds the treatment id, not a drug prescription number. No status
        // filter is applied, and no matching rows gives an empty list.
        QueryWrapper<OutTreatmentDetails> detailsQueryWrapper = new QueryWrapper<>();
        detailsQueryWrapper.eq("out_treatment_id", order.getPrescriptionNo());

        List<OutTreatmentDetails> outTreatmentDetailsList = outTreatmentDetailsMapper.selectList(detailsQueryWrapper);

        List<QueryFeeDetailsListVo> collected = outTreatmentDetailsList.stream().map(
                outTreatmentDetail -> {
                    QueryFeeDetailsListVo queryFeeDetailsListVo = new QueryFeeDetailsListVo();
                    queryFeeDetailsListVo.setMedicalInsuranceCode(outTreatmentDetail.getMedicalInsuranceCode());
                    queryFeeDetailsListVo.setMedicalInsuranceName(outTreatmentDetail.getMedicalInsuranceName());
                    queryFeeDetailsListVo.setInsuranceDrugCode(outTreatmentDetail.getInsuranceCode());
                    queryFeeDetailsListVo.setLevel(outTreatmentDetail.getLevel());
                    queryFeeDetailsListVo.setName(outTreatmentDetail.getTreatmentName());
                    // Quantity goes through intValue, so any fractional part would be dropped
                    // before it becomes a BigDecimal.
                    queryFeeDetailsListVo.setQuantity(new BigDecimal(outTreatmentDetail.getQuantity().intValue()));
                    queryFeeDetailsListVo.setTotalDrugAmount(outTreatmentDetail.getTotalAmount());
                    queryFeeDetailsListVo.setDrugPriceAmount(outTreatmentDetail.getUnitPriceAmount());
                    // Every row inherits the order's payment status, because the detail rows have
                    // none of their own.
                    queryFeeDetailsListVo.setPaymentStatus(order.getPaymentStatus());
                    return queryFeeDetailsListVo;
                }
        ).collect(Collectors.toList());
        return collected;
    }

    /**
     * 处方
     *
     * @param order
     * @return
     */
    private List<QueryFeeDetailsListVo> getQueryFeeDetailsListVos(OutOrder order) {
        // Only normal-status drug rows of the order's prescription number are listed. Each becomes
        // one fee row, in the order the mapper returns them.
        QueryWrapper<OutPrescriptionDrug> queryDrugWrapper = new QueryWrapper<>();
        queryDrugWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryDrugWrapper.eq("prescription_no", order.getPrescriptionNo());
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryDrugWrapper);
        List<QueryFeeDetailsListVo> queryFeeDetailsListVoList = new ArrayList<>();
        for (OutPrescriptionDrug outPrescriptionDrug : outPrescriptionDrugs) {
            QueryFeeDetailsListVo queryFeeDetailsListVo = new QueryFeeDetailsListVo();
            // copyProperties fills all same-named properties first. The explicit setters that
            // follow must stay after it, or the copy would overwrite the name, per-dose quantity,
            // dose count, payment status and spec set here. The per-dose quantity is always
            // cleared, and the dose count takes the drug quantity truncated to an int.
            BeanUtils.copyProperties(outPrescriptionDrug, queryFeeDetailsListVo);
            //名称加入
            queryFeeDetailsListVo.setName(outPrescriptionDrug.getDrugName());
            //每帖数量
            queryFeeDetailsListVo.setQuantityPerSticker(null);
            //贴数
            queryFeeDetailsListVo.setNumberOfStickers(outPrescriptionDrug.getQuantity().intValue());
            //支付状态
            queryFeeDetailsListVo.setPaymentStatus(order.getPaymentStatus());
            //规格
            queryFeeDetailsListVo.setSpec(outPrescriptionDrug.getSpecification());
            queryFeeDetailsListVoList.add(queryFeeDetailsListVo);
        }
        return queryFeeDetailsListVoList;
    }

    /**
     * Batch form of queryFeeDetailsByProjectID. It runs one order lookup per order number and
     * appends each order's rows to the result in input order. Unknown numbers are skipped
     * silently, and a repeated number repeats its rows.
     */
    @Override
    public List<QueryFeeDetailsListVo> queryFeeDetailsByOrderNo(List<String> orderNoList) {
        List<QueryFeeDetailsListVo> resultList = new ArrayList<>();
        for (int i = 0; i < orderNoList.size(); i++) {
            QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("order_no", orderNoList.get(i));
            OutOrder order = outOrderMapper.selectOne(queryWrapper);
            if (order == null) {
                continue;
            }
            // This switch differs from the single-order one in three ways. The registration row
            // also carries the order's payment status. REGISTERED_OTHER_PROJECTS_ORDERS is handled
            // explicitly. Any unlisted type, such as OONLINE_REGISTERED_ORDINARY_ORDERS, falls to
            // the default branch, which only logs and adds no rows.
            List<QueryFeeDetailsListVo> queryFeeDetailsListVoList = new ArrayList<>();
            // 根据订单类型判断逻辑
            switch (OrderTypeEnum.getEnum(order.getOrderType())) {
                case REGISTERED_ORDINARY_ORDERS:
                    QueryFeeDetailsListVo queryFeeDetails = new QueryFeeDetailsListVo();
                    queryFeeDetails.setMedicalInsuranceCode("");
                    queryFeeDetails.setMedicalInsuranceName("");
                    queryFeeDetails.setInsuranceDrugCode("");
                    queryFeeDetails.setLevel("");
                    queryFeeDetails.setName(OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getName());
                    queryFeeDetails.setQuantity(new BigDecimal("1"));
                    queryFeeDetails.setTotalDrugAmount(order.getTotalAmount());
                    queryFeeDetails.setDrugPriceAmount(order.getTotalAmount());
                    queryFeeDetails.setPaymentStatus(order.getPaymentStatus());
                    queryFeeDetailsListVoList.add(queryFeeDetails);
                    break;
                case PRESCRIPTION_WESTERN_MEDICINE_ORDERS:
                    queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                    break;
                case REGISTERED_TRADITIONAL_ORDERS:
                    queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                    break;
                case REGISTERED_CHINESE_PATENT_DRUG_ORDERS:
                    queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                    break;
                case REGISTERED_INSPECT_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                case REGISTERED_INSPECTION_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                case REGISTERED_TREATMENT_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                case REGISTERED_OPERATION_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                case REGISTERED_ANAESTHESIA_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                case REGISTERED_MATERIAL_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                case REGISTERED_MATERIAL_PROJECTS_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                case REGISTERED_OTHER_PROJECTS_ORDERS:
                    queryFeeDetailsListVoList = getFeeDetailsListVos(order);
                    break;
                default:
                    log.error("查询业务详情：未找到对应类型处理逻辑");
                    break;
            }
            resultList.addAll(queryFeeDetailsListVoList);
        }
        return resultList;
    }

    /**
     * Same loop and type routing as queryFeeDetailsByOrderNo, except that non-drug,
     * non-registration orders read the single treatment item row through getFeeItemListVos instead
     * of the treatment detail rows.
     */
    @Override
    public List<QueryFeeDetailsListVo> queryFeeItemByOrderNo(List<String> orderNoList) {
        List<QueryFeeDetailsListVo> resultList = new ArrayList<>();
        for (int i = 0; i < orderNoList.size(); i++) {
            QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("order_no", orderNoList.get(i));
            OutOrder order = outOrderMapper.selectOne(queryWrapper);
            if (order == null) {
                continue;
            }
            // Unlisted types again reach the default branch and contribute an empty list, so one
            // such order does not stop the rest of the batch.
            List<QueryFeeDetailsListVo> queryFeeDetailsListVoList = new ArrayList<>();
            // 根据订单类型判断逻辑
            switch (OrderTypeEnum.getEnum(order.getOrderType())) {
                case REGISTERED_ORDINARY_ORDERS:
                    QueryFeeDetailsListVo queryFeeDetails = new QueryFeeDetailsListVo();
                    queryFeeDetails.setMedicalInsuranceCode("");
                    queryFeeDetails.setMedicalInsuranceName("");
                    queryFeeDetails.setInsuranceDrugCode("");
                    queryFeeDetails.setLevel("");
                    queryFeeDetails.setName(OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getName());
                    queryFeeDetails.setQuantity(new BigDecimal("1"));
                    queryFeeDetails.setTotalDrugAmount(order.getTotalAmount());
                    queryFeeDetails.setDrugPriceAmount(order.getTotalAmount());
                    queryFeeDetails.setPaymentStatus(order.getPaymentStatus());
                    queryFeeDetailsListVoList.add(queryFeeDetails);
                    break;
                case PRESCRIPTION_WESTERN_MEDICINE_ORDERS:
                    queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                    break;
                case REGISTERED_TRADITIONAL_ORDERS:
                    queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                    break;
                case REGISTERED_CHINESE_PATENT_DRUG_ORDERS:
                    queryFeeDetailsListVoList = getQueryFeeDetailsListVos(order);
                    break;
                case REGISTERED_INSPECT_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                case REGISTERED_INSPECTION_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                case REGISTERED_TREATMENT_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                case REGISTERED_OPERATION_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                case REGISTERED_ANAESTHESIA_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                case REGISTERED_MATERIAL_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                case REGISTERED_MATERIAL_PROJECTS_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                case REGISTERED_OTHER_PROJECTS_ORDERS:
                    queryFeeDetailsListVoList = getFeeItemListVos(order);
                    break;
                default:
                    log.error("查询业务详情：未找到对应类型处理逻辑");
                    break;
            }
            resultList.addAll(queryFeeDetailsListVoList);
        }
        return resultList;
    }

    /**
     * Produces exactly one row for the order: the treatment item whose primary key equals the
     * order's prescription number. The item code goes into insuranceDrugCode. Insurance names and
     * level stay unset, and quantity is truncated through intValue as in getFeeDetailsListVos.
     */
    private List<QueryFeeDetailsListVo> getFeeItemListVos(OutOrder order) {
        QueryWrapper<OutTreatmentItems> detailsQueryWrapper = new QueryWrapper<>();
        detailsQueryWrapper.eq("id", order.getPrescriptionNo());

        OutTreatmentItems outTreatmentItems = outTreatmentItemsMapper.selectOne(detailsQueryWrapper);

        List<QueryFeeDetailsListVo> collected = new ArrayList<>();
        QueryFeeDetailsListVo queryFeeDetailsListVo = new QueryFeeDetailsListVo();
        queryFeeDetailsListVo.setInsuranceDrugCode(outTreatmentItems.getItemsCode());
        queryFeeDetailsListVo.setName(outTreatmentItems.getName());
        queryFeeDetailsListVo.setQuantity(new BigDecimal(outTreatmentItems.getQuantity().intValue()));
        queryFeeDetailsListVo.setTotalDrugAmount(outTreatmentItems.getTotalAmount());
        queryFeeDetailsListVo.setDrugPriceAmount(outTreatmentItems.getUnitPriceAmount());
        queryFeeDetailsListVo.setPaymentStatus(order.getPaymentStatus());
        collected.add(queryFeeDetailsListVo);
        return collected;
    }

    /**
     * 根据处方和患者号查询
     *
     * @param parameter
     * @return
     */
    @Override
    public ResponseData<List<OutOrder>> queryByPresNoAndOutNo(QueryOrderDto parameter) {
        // Filters orders by outpatient number, with no status filter, so non-normal orders are
        // returned too. The prescription-number condition is added only when the value is
        // non-null, through the conditional eq overload.
        String outpatientNo = parameter.getOutpatientNo();
        String prescriptionNo = parameter.getPrescriptionNo();
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("outpatient_no", outpatientNo);
        queryWrapper.eq(Objects.nonNull(prescriptionNo), "prescription_no", prescriptionNo);
        // Appending "" turns the order type into a string, so a null type becomes "null" and never
        // matches. The type filter is applied only when the requested type is the registration
        // type. Any other type returns orders of every type.
        if (OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(parameter.getOrderType() + "")) {
            queryWrapper.eq("order_type", parameter.getOrderType());
        }
        List<OutOrder> outOrders = outOrderMapper.selectList(queryWrapper);
        return ResponseData.success(outOrders);
    }

    /**
     * For registration orders it returns that type's orders for the visit directly. Otherwise it
     * finds every prescription of the visit under the given mainId and returns the visit's orders
     * whose prescription number is among them. This path applies neither a type filter nor a
     * status filter.
     */
    @Override
    public ResponseData<List<OutOrder>> queryByMainIdAndOutNo(QueryOrderDto parameter) {
        String outpatientNo = parameter.getOutpatientNo();
        String mainId = parameter.getMainId();
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("outpatient_no", outpatientNo);
        //挂号
        if (OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(parameter.getOrderType() + "")) {
            queryWrapper.eq("order_type", parameter.getOrderType());
            List<OutOrder> outOrders = outOrderMapper.selectList(queryWrapper);
            return ResponseData.success(outOrders);
        }

        QueryWrapper<OutPrescription> prescriptionQueryWrapper = new QueryWrapper<>();
        prescriptionQueryWrapper.eq("outpatient_no", outpatientNo);
        prescriptionQueryWrapper.eq("main_id", mainId);

        List<OutPrescription> prescriptionList = outPrescriptionMapper.selectList(prescriptionQueryWrapper);
        // With no prescriptions the method returns an error instead of running the IN query on an
        // empty list.
        if (CollectionUtils.isEmpty(prescriptionList)) {
            return ResponseData.error("处方查新为空,mainId:" + mainId);
        }

        List<String> prescriptionNoList = prescriptionList.stream().map(x -> x.getPrescriptionNo()).collect(Collectors.toList());
        queryWrapper.in("prescription_no", prescriptionNoList);

        List<OutOrder> outOrders = outOrderMapper.selectList(queryWrapper);
        return ResponseData.success(outOrders);
    }

    @Override
    public ResponseData<List<WisOutOrder>> queryByWaitPayByPatientId(Integer patientId, Integer tenant) {
        // Passes both ids straight to the mapper and wraps the result without checking it.
        return ResponseData.success(outOrderMapper.queryOrderByPatientId(patientId, tenant));
    }

    /**
     * Same pending-status override and empty-VO-on-miss behaviour as queryFeeDetails, keyed by
     * order number. It does not clear the card number or read the print flag.
     */
    @Override
    public ResponseData<QueryFeeDetailsVo> wisQueryFeeDetailsByOrderNo(QueryFeeDetailsDto parameter) {
        parameter.setPaymentStatus(PaymentStatusEnum.PAYMENT_PENDING.getValue());
        QueryFeeDetailsVo queryFeeDetailsVo = outOrderMapper.queryFeeDetailsByOrderNo(parameter);
        if (queryFeeDetailsVo == null) {
            return ResponseData.success(new QueryFeeDetailsVo());
        }
        return ResponseData.success(queryFeeDetailsVo);
    }

    /**
     * Applies a payment callback in one transaction. All normal-status orders and the
     * normal-status payment record sharing the payment order number outTradeNo are marked
     * PAYMENT_COMPLETED. RunDisplayException is unchecked, because it is thrown without a throws
     * clause. Under Spring's default rules it therefore rolls back every update already made when
     * any single update affects no row. No matching orders or payment record still returns
     * success, and a repeated callback re-applies the same values.
     */
    @Override
    @Transactional
    public ResponseData paymentOrderUpdate(PaymentOrderUpdateDTO dto) {
        QueryWrapper<OutOrder> orderQuery = new QueryWrapper<>();
        orderQuery.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        orderQuery.eq("pay_order_no", dto.getOutTradeNo());
        List<OutOrder> outOrders = outOrderMapper.selectList(orderQuery);
        if (outOrders != null && !outOrders.isEmpty()) {
            for (OutOrder outOrder : outOrders) {
                // A new entity carrying only the id and the changed fields, so the update is meant
                // to touch just payment and delivery status. The delivery status comes from the
                // callback DTO, not from the stored order.
                OutOrder order = new OutOrder();
                log.info("支付完成更新支付状态 订单id:{}", outOrder.getId());
                order.setId(outOrder.getId());
                order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
                order.setDeliveryStatus(dto.getDeliveryStatus());
                Integer size = outOrderMapper.updateById(order);
                if (size < 1) {
                    throw new RunDisplayException("修改订单失败");
                }
            }
        }

        QueryWrapper<OutOrderPayment> orderPaymentQuery = new QueryWrapper<>();
        orderPaymentQuery.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        orderPaymentQuery.eq("pay_order_no", dto.getOutTradeNo());
        // selectOne expects at most one normal payment record per payment order number.
        OutOrderPayment outOrderPayment1 = outOrderPaymentMapper.selectOne(orderPaymentQuery);
        if (outOrderPayment1 != null) {
            OutOrderPayment outOrderPayment = new OutOrderPayment();
            outOrderPayment.setId(outOrderPayment1.getId());
            // The payment method is always set to PAY_WECHAT whatever the callback contains. The
            // transaction id and pay time are copied from the DTO.
            outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_WECHAT.getValue());
            outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            outOrderPayment.setPaymentTransactionNo(dto.getTransactionId());
            outOrderPayment.setPaymentTime(dto.getPayTime());
            Integer size = outOrderPaymentMapper.updateById(outOrderPayment);
            if (size < 1) {
                throw new RunDisplayException("修改订单失败");
            }
        }
        return ResponseData.success();
    }
}
