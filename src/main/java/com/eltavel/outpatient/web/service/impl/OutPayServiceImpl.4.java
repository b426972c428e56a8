package com.eltavel.outpatient.web.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.constants.BusinessConstant;
import com.eltavel.outpatient.api.dto.pay.CancelPaymentDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.web.factroy.PayFactory;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.PayService;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class OutPayServiceImpl implements OutPayService {

    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;

    @Autowired
    private OutOrderMapper outOrderMapper;

    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);

    /**
     * 验证线上线下可操作性
     */
    private ResponseData checkOnLineOFFLineList(List<OutOrder> outOrderList, String operatorSource) {
        if (SourceEnum.IHOS_ONLINE.getValue().equals(operatorSource)) {
            return ResponseData.success();
        }
        List<OutOrder> offlineList = outOrderList.stream().filter(x -> StringUtils.isEmpty(x.getSource()) || !SourceEnum.ONLINE.getValue().equals(x.getSource())).collect(Collectors.toList());
        List<OutOrder> onlineList = outOrderList.stream().filter(x -> SourceEnum.ONLINE.getValue().equals(x.getSource())).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(offlineList)&&!CollectionUtils.isEmpty(onlineList)){
            return ResponseData.error("线下线上订单不允许同时操作!");
        }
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
        if (SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue().equals(outOrderPayment.getSettlementMethod())) {
            cancelHsPrePay(outOrderPayment);
        }
        if (!PaymentStatusEnum.PAYMENT_PENDING.getValue().equals(outOrderPayment.getPaymentStatus()) &&
                !PaymentStatusEnum.PAYMENT_CONFIRMED.getValue().equals(outOrderPayment.getPaymentStatus()) &&
                !PaymentStatusEnum.PAYMENT_REQUIRE_CUSTOMER_PASSWORD.getValue().equals(outOrderPayment.getPaymentStatus())) {
            return ResponseData.error("当前状态不可取消！");
        }
        if (parameter.getIsTimeout() != null && !parameter.getIsTimeout()) {
            outOrderPayment.setStatus(PaymentRecordsStatusEnum.STATUS_VOID.getValue());
        } else {
            outOrderPayment.setStatus(PaymentRecordsStatusEnum.STATUS_EXPIRED.getValue());
        }
        int szie = outOrderPaymentMapper.updateById(outOrderPayment);
        if (szie != 1) {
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
        outOrderPayment.setNumberCharges(BusinessConstant.TWO);
        outOrderPaymentMapper.updateById(outOrderPayment);

        //按该支付单号下已退款的订单重新生成待支付订单
        QueryWrapper<OutOrder> query = new QueryWrapper<>();
        query.in("pay_order_no", parameter.getPayOrderNo());
        query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        query.eq("payment_status", PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(query);

        for (OutOrder order : outOrderList) {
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
            order.setNumberCharges(outOrderPayment.getNumberCharges());
            order.setPayOrderNo(null);
            log.info("订单创建-->新增订单[开始]");
            String orderNo = UUIDUtils.getOrderNo();
            log.info("订单创建-->>生成的订单编号:{}", orderNo);
            order.setOrderNo(orderNo);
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
        if (CollectionUtils.isEmpty(outOrderList)) {
            return ResponseData.error("没有待支付订单！");
        }
        ResponseData responseData = checkOnLineOFFLineList(outOrderList, parameter.getOperatorSource());
        if (!responseData.isSuccess()) {
            return responseData;
        }
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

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
            CompletableFuture.runAsync(() -> {
                uploadHsFee(outOrderPayment, outOrderList);
            });
        }
        return payVoResponseData;
    }

}
