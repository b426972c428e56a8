/*
 * Settles and refunds through the medical-insurance platform by delegating to OutPayService, which
 * does the platform calls and the database writes. After each call the payment row is read back
 * and turned into the result object, rather than going through savePayment or saveRefund. Refunds
 * are allowed only when every still-paid order under the payment is part of the request.
 */
package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.dto.pay.HsRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.web.service.OutPayService;

import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 医保支付（经医保平台）：按医保预结算结果结算，整单撤销结算退费
 */
@Service
public class MedicalInsurancePayServiceImpl extends BasePayService {

    @Autowired
    private OutPayService outPayService;

    @Override
    protected PaymentMethodEnum paymentMethod() {
        return PaymentMethodEnum.PAY_MEDICAL_INSURANCE;
    }

    @Override
    public ResponseData<PayVo> firstPayment(PayDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        //须先做医保预结算，按预结算结果结算
        HsPayDto hsPayDto = new HsPayDto();
        // Only the pay order number, tenant and operator details are sent; the settlement amounts
        // come from the earlier pre-settlement.
        hsPayDto.setPayOrderNo(outOrderPayment.getPayOrderNo());
        hsPayDto.setTenantId(parameter.getTenantId());
        hsPayDto.setOpter(String.valueOf(parameter.getOperatorId()));
        hsPayDto.setOpter_name(parameter.getOperatorName());
        hsPayDto.setOperatorSource(parameter.getOperatorSource());
        // OutPayService performs the settlement and stores its outcome, which is why nothing is
        // written here afterwards.
        ResponseData<String> responseData = outPayService.hsPayment(hsPayDto);
        if (responseData == null || !responseData.isSuccess()) {
            return ResponseData.error("医保结算失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        // Re-read because the passed-in payment object predates the settlement written by
        // hsPayment.
        OutOrderPayment payment = outOrderPaymentMapper.selectById(outOrderPayment.getId());
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(payment, payVo);
        payVo.setName(payment.getPatientName());
        // The transaction number shown is the payment transaction number stored by the settlement.
        payVo.setTransactionNumber(payment.getPaymentTransactionNo());
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return ResponseData.success(payVo);
    }

    @Override
    public ResponseData<PayRefundVo> firstPayRefund(PayRefundDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        //医保结算只能整单撤销
        if (outOrderMapper.selectCount(paidOrderQuery(outOrderPayment)) > outOrderList.size()) {
            return ResponseData.error("医保结算只能整单退费！");
        }
        //与柜台医保退费同一处理：平台撤销结算，订单、支付单、退款流水与退费结算信息落库
        HsRefundDto hsRefundDto = new HsRefundDto();
        hsRefundDto.setTenantId(parameter.getTenantId());
        hsRefundDto.setPayOrderNo(outOrderPayment.getPayOrderNo());
        hsRefundDto.setOperatorSource(parameter.getOperatorSource());
        hsRefundDto.setOpterType("1");
        hsRefundDto.setOpter(String.valueOf(parameter.getOperatorId()));
        hsRefundDto.setOpterName(parameter.getOperatorName());
        ResponseData<?> responseData = outPayService.hsRefund(hsRefundDto);
        // This check uses isError rather than isSuccess as in firstPayment, so only an explicit
        // error result aborts.
        if (responseData == null || responseData.isError()) {
            return ResponseData.error("医保退费失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        // Re-read to pick up the refund state that hsRefund stored.
        OutOrderPayment payment = outOrderPaymentMapper.selectById(outOrderPayment.getId());
        PayRefundVo payRefundVo = new PayRefundVo();
        BeanUtils.copyProperties(payment, payRefundVo);
        payRefundVo.setName(payment.getPatientName());
        // Expects hsRefund's data to be a PayVo; any other type throws ClassCastException, and
        // null data throws NullPointerException.
        payRefundVo.setTransactionNumber(((PayVo) responseData.getData()).getTransactionNumber());
        payRefundVo.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
        return ResponseData.success(payRefundVo);
    }
}
