package com.eltavel.outpatient.web.service.impl;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.pay.PayNotifyReqVO;
import com.eltavel.outpatient.api.vo.pay.RefundCallBackReqVo;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.factroy.PayFactory;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.eltavel.outpatient.web.service.PayService;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class OutPayServiceImpl implements OutPayService {

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;

    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private OutPrescriptionService outPrescriptionService;

    /**
     * 是否为检查、检验、治疗等项目类订单
     */
    private boolean isTreatmentOrder(String orderType) {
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
        boolean key = redisUtil.hasKey("outpatient-service:pay:order:Refund" + parameter.getPayOrderNo());
        if (key) {
            return ResponseData.error("退费中！请勿重复提交!");
        }
        redisUtil.set("outpatient-service:pay:order:Refund" + parameter.getPayOrderNo(), parameter.getPayOrderNo(), 30L);
        //查询已支付订单
        QueryWrapper<OutOrder> queryrOrder = new QueryWrapper<>();
        queryrOrder.in("order_no", parameter.getOrderNoList()).eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status", PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryrOrder);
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
        if (!CollectionUtils.isEmpty(drugOrderList)) {
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(parameter.getTenantId(), drugOrderList, parameter.getOperatorName(), parameter.getOperatorId());
            if (!drugResponseData.isSuccess()) {
                return ResponseData.error(drugResponseData.getMsg());
            }
        }
        ResponseData<PayRefundVo> payRefundVoResponseData = paymentService.firstPayRefund(parameter, paymentMethodEnum, outOrderPayment, outOrderList);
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
        QueryWrapper<OutOrder> queryrOrder = new QueryWrapper<>();
        queryrOrder.in("order_no", orderList).eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status", outOrderPayment.getPaymentStatus());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryrOrder);
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != outOrderPaymentRecords.size()) {
            return ResponseData.error("支付记录数量与订单数量不符！");
        }

        PayService paymentService = PayFactory.getPaymentService(outOrderPayment.getPaymentMethod());
        if (paymentService == null) {
            return ResponseData.error("当前支付方式暂不可用！");
        }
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
        QueryWrapper<OutOrder> queryrOrder = new QueryWrapper<>();
        queryrOrder.in("order_no", orderList).eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status", PaymentStatusEnum.PAYMENT_REFUND_CONFIRMED.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryrOrder);
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != outOrderPaymentRecords.size()) {
            return ResponseData.error("退款记录数量与订单数量不符！");
        }

        PayService paymentService = PayFactory.getPaymentService(outOrderPayment.getPaymentMethod());
        if (paymentService == null) {
            return ResponseData.error("当前支付方式暂不可用！");
        }
        return paymentService.refundCallback(parameter, outOrderList, outOrderPaymentRecords, outOrderPayment);
    }
}
