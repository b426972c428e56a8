package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.hsModel.request.RefundRequest;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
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
    private HsServiceFeign hsServiceFeign;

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
        hsPayDto.setPayOrderNo(outOrderPayment.getPayOrderNo());
        hsPayDto.setTenantId(parameter.getTenantId());
        hsPayDto.setOpter(String.valueOf(parameter.getOperatorId()));
        hsPayDto.setOpter_name(parameter.getOperatorName());
        hsPayDto.setOperatorSource(parameter.getOperatorSource());
        ResponseData<String> responseData = outPayService.hsPayment(hsPayDto);
        if (responseData == null || !responseData.isSuccess()) {
            return ResponseData.error("医保结算失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        OutOrderPayment payment = outOrderPaymentMapper.selectById(outOrderPayment.getId());
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(payment, payVo);
        payVo.setName(payment.getPatientName());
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
        RefundRequest refundRequest = new RefundRequest();
        refundRequest.setChrg_bchno(outOrderPayment.getPayOrderNo());
        refundRequest.setIpt_otp_no(outOrderPayment.getOutpatientNo());
        refundRequest.setPsn_no(outOrderPayment.getPsnNo());
        refundRequest.setMdtrt_id(outOrderPayment.getMdtrtId());
        refundRequest.setSetl_id(outOrderPayment.getSetlId());
        refundRequest.setOpter(String.valueOf(parameter.getOperatorId()));
        refundRequest.setOpter_name(parameter.getOperatorName());
        refundRequest.setOpter_type("1");
        refundRequest.setTenantId(parameter.getTenantId());
        refundRequest.setInsuplc_admdvs(outOrderPayment.getInsuplcAdmdvs());
        ResponseData<PaymentResponse> responseData = hsServiceFeign.hsRefund(refundRequest);
        if (responseData == null || responseData.isError()) {
            return ResponseData.error("医保退费失败: " + (responseData == null ? "" : responseData.getMsg()));
        }
        String refundSetlId = responseData.getData() == null || responseData.getData().getSetlinfo() == null
                ? null : responseData.getData().getSetlinfo().getSetl_id();
        outOrderPayment.setRefundSetlId(refundSetlId);
        return saveRefund(parameter, outOrderPayment, outOrderList, refundSetlId, true);
    }
}
