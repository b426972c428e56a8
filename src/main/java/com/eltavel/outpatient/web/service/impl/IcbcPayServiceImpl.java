/*
 * Pays with a customer-presented payment code through the ICBC channel of the SDK service, then
 * refunds the same way. The bank's answer comes back in the call itself, so success is written at
 * once through BasePayService, with no callback step. Refunds must go back along the original
 * path, and their settle status has to confirm the money has left before the refund is recorded.
 */
package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.date.DateUtil;
import com.eltavel.outpatient.api.dto.pay.ICBCOrderEntity;
import com.eltavel.outpatient.api.dto.pay.ICBCPayDto;
import com.eltavel.outpatient.api.dto.pay.IcbcRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.RefundMethodEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.web.feign.SdkServiceFeign;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 工商银行付款码支付（经SDK服务），同步返回支付结果
 */
@Service
public class IcbcPayServiceImpl extends BasePayService {

    @Autowired
    private SdkServiceFeign sdkServiceFeign;

    @Override
    protected PaymentMethodEnum paymentMethod() {
        // Also the key under which register puts this bean into PayFactory.
        return PaymentMethodEnum.PAY_ICBC;
    }

    @Override
    public ResponseData<PayVo> firstPayment(PayDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        ICBCPayDto payDto = new ICBCPayDto();
        // The pay order number doubles as the bank-side order number, so a refund can point back
        // to it.
        payDto.setOrderNo(outOrderPayment.getPayOrderNo());
        payDto.setOutUserId(String.valueOf(outOrderPayment.getPatientId()));
        // The auth code is the code scanned from the customer; it is passed through unchanged.
        payDto.setAuthCode(parameter.getAuthCode());
        payDto.setSubject(subject(outOrderList));
        payDto.setDescribe(payDto.getSubject());
        // The bank takes fen. Example: a total of 25.50 is sent as 2550.
        payDto.setAmount(toFen(outOrderPayment.getTotalAmount()));
        ResponseData<ICBCOrderEntity> responseData = sdkServiceFeign.microPay(payDto);
        if (responseData == null || !responseData.isSuccess()) {
            return ResponseData.error("订单支付失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        // A transport-level success is not enough; the settle status must be "1" before the
        // payment is treated as done.
        if (!"1".equals(responseData.getData().getSettleStatus())) {
            return ResponseData.error("订单支付失败: " + responseData.getMsg());
        }
        // The order is written as paid at once with a new internal transaction number. The bank's
        // own order id is kept as the payment transaction number.
        return savePayment(parameter, outOrderPayment, outOrderList, PaymentStatusEnum.PAYMENT_COMPLETED.getValue(),
                UUIDUtils.getTransactionNo(), responseData.getData().getBankOrderid());
    }

    @Override
    public ResponseData<PayRefundVo> firstPayRefund(PayRefundDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        // Any other refund method is rejected before the bank is called.
        if (!RefundMethodEnum.ORIGINAL_REFUND.getValue().equals(parameter.getRefundMethod())) {
            return ResponseData.error("当前支付方式只允许原路退款！");
        }
        // With no payment time recorded, the current time stands in for both the original
        // transaction date and the deadline.
        Date paymentTime = outOrderPayment.getPaymentTime() == null ? new Date() : outOrderPayment.getPaymentTime();
        LocalDate paymentDate = paymentTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        IcbcRefundDto refundDto = new IcbcRefundDto();
        refundDto.setOriOrderNo(outOrderPayment.getPayOrderNo());
        refundDto.setOriTxDate(DateUtil.format(paymentTime, "yyyyMMddHHmmss"));
        //距三个月退款期限的剩余天数
        refundDto.setPayDays((int) ChronoUnit.DAYS.between(LocalDate.now(), paymentDate.plusMonths(3L)));
        // Refunds the sum of the selected orders' actual payments in fen, so a partial refund
        // covers only those orders.
        refundDto.setRefundFee(toFen(actualPayment(outOrderList)));
        refundDto.setTenantId(parameter.getTenantId());
        refundDto.setUserId(parameter.getOperatorId());
        refundDto.setUserName(parameter.getOperatorName());
        ResponseData<ICBCOrderEntity> responseData = sdkServiceFeign.refund(refundDto);
        if (responseData == null || !responseData.isSuccess()) {
            return ResponseData.error("订单退款失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        // The settle status must be "2" for the refund to count as completed at the bank.
        if (!"2".equals(responseData.getData().getSettleStatus())) {
            return ResponseData.error("订单退款失败: " + responseData.getMsg());
        }
        // Passes received as true, so saveRefund marks the orders refunded straight away. The pay
        // order number is stored as the refund transaction number.
        return saveRefund(parameter, outOrderPayment, outOrderList, outOrderPayment.getPayOrderNo(), true);
    }
}
