package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.api.vo.pay.PayNotifyReqVO;
import com.eltavel.outpatient.api.vo.pay.RefundCallBackReqVo;

import java.util.List;

/**
 * 一种支付方式的支付与退款（由 PayFactory 按支付方式取用）
 */
public interface PayService {

    /**
     * 支付：支付单及其待支付订单
     */
    ResponseData<PayVo> firstPayment(PayDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList);

    /**
     * 退款：支付单中要退的已支付订单
     */
    ResponseData<PayRefundVo> firstPayRefund(PayRefundDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList);

    /**
     * 支付回调：支付确认中的订单及其流水
     */
    ResponseData<String> paymentCallback(PayNotifyReqVO parameter, List<OutOrder> outOrderList, List<OutOrderPaymentRecord> outOrderPaymentRecords, OutOrderPayment outOrderPayment);

    /**
     * 退款回调：退款确认中的订单及其流水
     */
    ResponseData<String> refundCallback(RefundCallBackReqVo parameter, List<OutOrder> outOrderList, List<OutOrderPaymentRecord> outOrderPaymentRecords, OutOrderPayment outOrderPayment);
}
