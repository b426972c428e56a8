/*
 * Pays and refunds orders through the SDK service's WeChat endpoints, registered as PAY_WECHAT on
 * BasePayService. A payment uses a newly generated transaction number as the gateway order number
 * and is saved as completed or still to confirm, depending on the settle status the gateway
 * returns. Payment and refund callbacks do not trust the notification itself: each queries the
 * order again by number. Each callback confirms the local records only when the settle status is
 * "1" for a payment or "2" for a refund.
 */
package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.api.dto.pay.ICBCOrderEntity;
import com.eltavel.outpatient.api.dto.pay.ICBCPayDto;
import com.eltavel.outpatient.api.dto.pay.IcbcRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.api.vo.pay.PayNotifyReqVO;
import com.eltavel.outpatient.api.vo.pay.RefundCallBackReqVo;
import com.eltavel.outpatient.web.feign.SdkServiceFeign;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 微信支付（经SDK服务）：下单后未付款的订单置为支付确认中，等支付结果通知时向微信查单确认
 */
@Service
public class WechatPayServiceImpl extends BasePayService {

    @Autowired
    private SdkServiceFeign sdkServiceFeign;

    @Override
    protected PaymentMethodEnum paymentMethod() {
        return PaymentMethodEnum.PAY_WECHAT;
    }

    @Override
    public ResponseData<PayVo> firstPayment(PayDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        //微信商户订单号即支付流水号
        String transactionNo = UUIDUtils.getTransactionNo();
        ICBCPayDto payDto = new ICBCPayDto();
        // The same number is stored below as both transaction values, and it is the key the refund
        // and the refund callback later query by.
        payDto.setOrderNo(transactionNo);
        payDto.setOutUserId(String.valueOf(outOrderPayment.getPatientId()));
        payDto.setSubject(subject(outOrderList));
        payDto.setDescribe(payDto.getSubject());
        // The amount is converted with toFen before it is sent to the gateway.
        payDto.setAmount(toFen(outOrderPayment.getTotalAmount()));
        ResponseData<ICBCOrderEntity> responseData = sdkServiceFeign.wechatPay(payDto);
        if (responseData == null || !responseData.isSuccess()) {
            return ResponseData.error("微信下单失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        // Settle status "1" saves the payment as completed; any other value saves it as
        // PAYMENT_CONFIRMED, to be resolved by paymentCallback.
        Integer paymentStatus = "1".equals(responseData.getData().getSettleStatus())
                ? PaymentStatusEnum.PAYMENT_COMPLETED.getValue() : PaymentStatusEnum.PAYMENT_CONFIRMED.getValue();
        return savePayment(parameter, outOrderPayment, outOrderList, paymentStatus, transactionNo, transactionNo);
    }

    @Override
    public ResponseData<PayRefundVo> firstPayRefund(PayRefundDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        IcbcRefundDto refundDto = new IcbcRefundDto();
        // The refund refers back to the original order through the transaction number saved at
        // payment time.
        refundDto.setOriOrderNo(outOrderPayment.getPaymentTransactionNo());
        // The refund fee is computed from the orders being refunded, not copied from the payment's
        // total.
        refundDto.setRefundFee(toFen(actualPayment(outOrderList)));
        refundDto.setTenantId(parameter.getTenantId());
        refundDto.setUserId(parameter.getOperatorId());
        refundDto.setUserName(parameter.getOperatorName());
        ResponseData<ICBCOrderEntity> responseData = sdkServiceFeign.wechatRefund(refundDto);
        if (responseData == null || !responseData.isSuccess()) {
            return ResponseData.error("订单退款失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        //未到账的退款置为退款确认中，等退款回调查单确认
        return saveRefund(parameter, outOrderPayment, outOrderList, outOrderPayment.getPaymentTransactionNo(),
                "2".equals(responseData.getData().getSettleStatus()));
    }

    @Override
    public ResponseData<String> paymentCallback(PayNotifyReqVO parameter, List<OutOrder> outOrderList, List<OutOrderPaymentRecord> outOrderPaymentRecords, OutOrderPayment outOrderPayment) {
        // This callback finds the order by the number carried in the notification, while
        // refundCallback uses the stored transaction number.
        ICBCOrderEntity order = query(parameter.getOutTradeNo());
        if (order == null || !"1".equals(order.getSettleStatus())) {
            return ResponseData.error("微信订单未支付！");
        }
        // false marks this as a payment confirmation; refundCallback passes true.
        return confirm(outOrderList, outOrderPaymentRecords, outOrderPayment, false);
    }

    @Override
    public ResponseData<String> refundCallback(RefundCallBackReqVo parameter, List<OutOrder> outOrderList, List<OutOrderPaymentRecord> outOrderPaymentRecords, OutOrderPayment outOrderPayment) {
        // Settle status "2" is required before the refund is confirmed locally; otherwise an error
        // is returned and the local records are left as they are.
        ICBCOrderEntity order = query(outOrderPayment.getPaymentTransactionNo());
        if (order == null || !"2".equals(order.getSettleStatus())) {
            return ResponseData.error("微信订单未退款！");
        }
        return confirm(outOrderList, outOrderPaymentRecords, outOrderPayment, true);
    }

    /**
     * 向微信查单，不以通知内容为准
     */
    private ICBCOrderEntity query(String orderNo) {
        ICBCPayDto queryDto = new ICBCPayDto();
        queryDto.setOrderNo(orderNo);
        ResponseData<ICBCOrderEntity> responseData = sdkServiceFeign.wechatQuery(queryDto);
        // A null or failed reply becomes null, which both callbacks treat as not settled.
        return responseData != null && responseData.isSuccess() ? responseData.getData() : null;
    }
}
