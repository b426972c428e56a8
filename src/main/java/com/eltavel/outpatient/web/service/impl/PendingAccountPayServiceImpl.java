/*
 * Pending-account settlement, registered as PAY_PENDINGACCOUNT on BasePayService. A payment makes
 * no remote call and is saved as completed at once, and a refund is saved directly through
 * saveRefund.
 */
package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 挂账：费用记到项目账上，只在本库结清与退回
 */
@Service
public class PendingAccountPayServiceImpl extends BasePayService {

    @Override
    protected PaymentMethodEnum paymentMethod() {
        return PaymentMethodEnum.PAY_PENDINGACCOUNT;
    }

    @Override
    public ResponseData<PayVo> firstPayment(PayDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        // Requires a project number because it is stored as the payment's transaction reference
        // below.
        if (parameter.getProjectNo() == null || parameter.getProjectNo().isEmpty()) {
            return ResponseData.error(paymentMethodEnum.getDesc() + "-项目编号不能为空");
        }
        for (OutOrder order : outOrderList) {
            // Each order's credit amount is set to its full total, so the whole order is carried
            // on the account.
            order.setCreditAmount(order.getTotalAmount());
        }
        //挂账的交易号记为项目编号
        return savePayment(parameter, outOrderPayment, outOrderList, PaymentStatusEnum.PAYMENT_COMPLETED.getValue(),
                UUIDUtils.getTransactionNo(), parameter.getProjectNo());
    }

    @Override
    public ResponseData<PayRefundVo> firstPayRefund(PayRefundDto parameter, PaymentMethodEnum paymentMethodEnum, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        // The stored pay order number is passed on, and true is passed where WechatPayServiceImpl
        // passes whether the gateway reported settle status "2".
        return saveRefund(parameter, outOrderPayment, outOrderList, outOrderPayment.getPayOrderNo(), true);
    }
}
