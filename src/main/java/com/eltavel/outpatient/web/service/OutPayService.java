package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.dto.order.HsPreparePayDto;
import com.eltavel.outpatient.api.dto.order.OnlineHsPayDto;
import com.eltavel.outpatient.api.dto.pay.CancelPaymentDto;
import com.eltavel.outpatient.api.dto.pay.CheckItemStatusDto;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.dto.pay.HsRefundDto;
import com.eltavel.outpatient.api.dto.pay.IcbcRefundDto;
import com.eltavel.outpatient.api.dto.pay.OnlineHsRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayByICBC;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayReFundByICBC;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.hsModel.request.MoveOrderInfoRequest;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.api.vo.pay.CheckItemStatusVo;
import com.eltavel.outpatient.api.vo.pay.FeeBillCreationVo;
import com.eltavel.outpatient.api.vo.pay.PayNotifyReqVO;
import com.eltavel.outpatient.api.vo.pay.RefundCallBackReqVo;

import java.util.List;

/**
 * 门诊支付：收费、支付、退费、医保结算
 */
public interface OutPayService {

    /**
     * 校验待缴费明细中的项目是否启用
     */
    CheckItemStatusVo checkItemStatus(List<CheckItemStatusDto> dtoList, Integer tenantId);

    /**
     * 校验订单中药品的医保审核标识
     */
    String checkMedicalInsuranceFlag(List<String> orderNos, Integer tenantId);

    /**
     * 工行付款码支付
     */
    PayVo orderPayByICBC(PayByICBC param);

    /**
     * 工行退款
     */
    PayVo payRefundByICBC(PayReFundByICBC param);

    /**
     * 工行退全款
     */
    PayVo payFullRefundByICBC(IcbcRefundDto param);

    /**
     * 订单收费（生成支付单）
     */
    ResponseData<FeeBillCreationVo> orderCharge(FeeBillCreationDto parameter);

    /**
     * 取消支付
     */
    ResponseData<String> cancelPayment(CancelPaymentDto parameter);

    /**
     * 重新收费
     */
    ResponseData<String> recharge(CancelPaymentDto parameter);

    /**
     * 支付
     */
    ResponseData<PayVo> firstPayment(PayDto parameter);

    /**
     * 退款
     */
    ResponseData<PayRefundVo> firstPayRefund(PayRefundDto parameter);

    /**
     * 支付回调
     */
    ResponseData<String> paymentCallback(PayNotifyReqVO parameter);

    /**
     * 退款回调
     */
    ResponseData<String> refundCallback(RefundCallBackReqVo parameter);

    /**
     * 医保预结算
     */
    ResponseData<?> hsPreparePayment(HsPreparePayDto hsPreparePayDto);

    /**
     * 医保结算
     */
    ResponseData<String> hsPayment(HsPayDto hsPayDto);

    /**
     * 医保退费
     */
    ResponseData<?> hsRefund(HsRefundDto hsRefundDto);

    /**
     * 线上医保结算
     */
    ResponseData onLineHsPay(OnlineHsPayDto onlineHsPayDto);

    /**
     * 线上医保退费
     */
    ResponseData onlineHsRefund(OnlineHsRefundDto onlineHsRefundDto);

    /**
     * 智慧医院医保结算
     */
    ResponseData wisdomPay(HsPayDto hsPayDto);

    /**
     * 智慧医院医保预结算
     */
    ResponseData<?> wisHsPreparePayment(HsPreparePayDto hsPreparePayDto);

    /**
     * 互联网医院医保预结算
     */
    ResponseData<?> ihosHsPreparePayment(HsPreparePayDto hsPreparePayDto);

    /**
     * 移动支付医保预结算
     */
    ResponseData<?> moveHsPreparePayment(HsPreparePayDto hsPreparePayDto);

    /**
     * 移动支付订单查询
     */
    ResponseData<?> moveOrderInfo(MoveOrderInfoRequest moveOrderInfoRequest);

    /**
     * 移动支付支付通知
     */
    ResponseData<?> payNotify(MoveOrderInfoRequest moveOrderInfoRequest);

    /**
     * 移动支付退款通知
     */
    ResponseData<?> refundNotify(MoveOrderInfoRequest moveOrderInfoRequest);
}
