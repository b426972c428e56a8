package com.eltavel.outpatient.web.service.impl;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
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
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.feign.SdkServiceFeign;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class OutPayServiceImpl implements OutPayService {


    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;
    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Autowired
    private SdkServiceFeign sdkServiceFeign;

    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);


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
        List<OutOrder> outOrderList = outOrderMapper.selectList(outOrderQuery);
        if (outOrderList.isEmpty()) {
            ExceptionUtils.createException(log, true, "500", "不存在待支付订单！");
        }
        ICBCPayDto payDto = new ICBCPayDto();
        payDto.setOrderNo(outOrderPayment.getPayOrderNo());
        payDto.setOutUserId(String.valueOf(outOrderPayment.getPatientId()));
        payDto.setAuthCode(param.getAuthCode());
        String orderTypeName = outOrderList.stream().map(OutOrder::getOrderEntryName).distinct().collect(Collectors.joining("、"));
        payDto.setSubject(orderTypeName);
        payDto.setDescribe(orderTypeName);
        Integer amount = outOrderPayment.getTotalAmount().multiply(new BigDecimal(100)).intValue();
        payDto.setAmount(amount);
        ResponseData responseData = sdkServiceFeign.microPay(payDto);
        if (!responseData.isSuccess()) {
            ExceptionUtils.createException(log, true, "500", "订单支付失败: " + responseData.getMsg());
        }
        ICBCOrderEntity paymentResponse = JSON.parseObject(JSON.toJSONString(responseData.getData())
                , ICBCOrderEntity.class);
        if (!"1".equals(paymentResponse.getSettleStatus())) {
            ExceptionUtils.createException(log, true, "500", "订单支付失败");
        }
        // 修改支付订单
        outOrderPayment.setPaymentType(Integer.valueOf(param.getPaymentType()));
        outOrderPayment.setActualPayment(outOrderPayment.getTotalAmount());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_ICBC.getValue());
        outOrderPayment.setPaymentTime(new Date());
        outOrderPayment.setPaymentExpirationTime(null);
        outOrderPayment.setCheckerId(param.getUserId());
        outOrderPayment.setCheckerName(param.getUserName());
        outOrderPayment.setPaymentTransactionNo(paymentResponse.getBankOrderid());
        int size = outOrderPaymentMapper.updateById(outOrderPayment);
        if (size == 0) {
            ExceptionUtils.createException(log, true, "500", "变更支付信息失败");
        }
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();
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
            outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            ExceptionUtils.createException(log, true, "500", "记录支付记录失败");
        }
        // 返回结果
        PayVo payVo = new PayVo();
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
        boolean key = redisUtil.hasKey("outpatient-service:pay:order:Refund" + param.getPayOrderNo());
        if (key) {
            ExceptionUtils.createException(log, true, "500", "退费中！请勿重复提交!");
        }
        // 加锁防止重复退费，30秒后失效
        redisUtil.set("outpatient-service:pay:order:Refund" + param.getPayOrderNo(), param.getPayOrderNo(), 30L);
        LambdaQueryWrapper<OutOrder> outOrderQuery = Wrappers.lambdaQuery();
        outOrderQuery.in(OutOrder::getOrderNo, param.getOrderNoList());
        outOrderQuery.eq(OutOrder::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderQuery.eq(OutOrder::getPaymentStatus, PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderQuery.eq(OutOrder::getTenantId, param.getTenantId());
        List<OutOrder> outOrderList = outOrderMapper.selectList(outOrderQuery);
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
        ResponseData<List<OutOrder>> responseData = checkOrderList(outOrderList);
        if (!responseData.isSuccess()) {
            ExceptionUtils.createException(log, true, "500", responseData.getMsg());
        }
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal actualPayment = outOrderList.stream().map(OutOrder::getActualPayment).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (actualPayment.compareTo(param.getRefundableAmount()) != 0) {
            ExceptionUtils.createException(log, true, "500", "实付金额与应退金额不一致！");
        }
        if (amount.compareTo(param.getRefundAmount()) != 0) {
            ExceptionUtils.createException(log, true, "500", "订单总金额与退款金额不一致！");
        }
        if (outOrderPayment.getActualPayment().compareTo(param.getRefundAmount()) < 0) {
            ExceptionUtils.createException(log, true, "500", "退款金额不能大于总支付金额！");
        }
        List<OutOrder> drugOrderList = responseData.getData();
        if (!CollectionUtils.isEmpty(drugOrderList)) {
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
        String oriTxDate = DateUtil.format(outOrderPayment.getPaymentTime(), "yyyyMMddHHmmss");
        icbcRefundDto.setOriTxDate(DateUtil.format(outOrderPayment.getPaymentTime(), "yyyyMMddHHmmss"));
        // 将字符串转换为LocalDateTime对象
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        LocalDateTime orderTime = LocalDateTime.parse(oriTxDate, formatter);
        // 计算订单日期到三个月后的天数
        long daysBetween = ChronoUnit.DAYS.between(orderTime.toLocalDate(), orderTime.plusMonths(3L).toLocalDate());
        // 计算当前日期与订单日期的天数差
        long daysSinceOrder = ChronoUnit.DAYS.between(orderTime.toLocalDate(), LocalDateTime.now().toLocalDate());
        // 计算最终差值
        long finalResult = daysBetween - daysSinceOrder;
        icbcRefundDto.setPayDays(Math.toIntExact(finalResult));
        Integer refundAmount = param.getRefundableAmount().multiply(new BigDecimal(100)).intValue();
        icbcRefundDto.setRefundFee(refundAmount);
        ResponseData refundRes = sdkServiceFeign.refund(icbcRefundDto);
        if (!refundRes.isSuccess()) {
            ExceptionUtils.createException(log, true, "500", "订单退款失败: " + refundRes.getMsg());
        }
        ICBCOrderEntity refundResData = JSON.parseObject(JSON.toJSONString(refundRes.getData())
                , ICBCOrderEntity.class);
        if (!"2".equals(refundResData.getSettleStatus())) {
            ExceptionUtils.createException(log, true, "500", "订单退款失败");
        }
        //修改退款状态
        //查询还有多少未退款订单。有的话就是部分退款
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.eq("pay_order_no", outOrderPayment.getPayOrderNo())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        Integer refundableOrders = outOrderMapper.selectCount(queryOrder);
        PaymentStatusEnum paymentStatusEnum = refundableOrders > outOrderList.size() ? PaymentStatusEnum.PAYMENT_PARTIAL_REFUND : PaymentStatusEnum.PAYMENT_REFUNDED;
        outOrderPayment.setRefundAmount(outOrderPayment.getRefundAmount() == null ? new BigDecimal(0) : outOrderPayment.getRefundAmount());
        outOrderPayment.setRefundAmount(outOrderPayment.getRefundAmount().add(param.getRefundableAmount()));
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment().subtract(param.getRefundableAmount()));
        outOrderPayment.setPaymentStatus(paymentStatusEnum.getValue());
        outOrderPayment.setRefundTime(new Date());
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
            order.setRefundAmount(param.getRefundAmount());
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
            outOrderPaymentRecord.setPaymentTime(new Date());
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(param.getRefundAmount().negate());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            outOrderPaymentRecord.setQuantity(-1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        redisUtil.del("outpatient-service:pay:order:Refund" + param.getPayOrderNo());
        // 返回结果
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment, payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return payVo;
    }


}
