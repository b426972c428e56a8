/*
 * Holds the database writes that every payment channel shares. Subclasses name their channel
 * through paymentMethod, call the remote payment or refund, and then hand the outcome to
 * savePayment, saveRefund or confirm. These update the OutOrderPayment row, each OutOrder under
 * it, and the OutOrderPaymentRecord ledger, in that order. Any update that touches no row throws
 * RunDisplayException. At startup each concrete bean registers itself in PayFactory under its
 * channel.
 */
package com.eltavel.outpatient.web.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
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
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.factroy.PayFactory;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.service.PayService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.PostConstruct;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 各支付方式共用的落库：支付、退款、回调确认，并在启动时登记到 PayFactory
 */
public abstract class BasePayService implements PayService {

    @Autowired
    protected OutOrderMapper outOrderMapper;

    @Autowired
    protected OutOrderPaymentMapper outOrderPaymentMapper;

    @Autowired
    protected OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    /**
     * 本服务的支付方式
     */
    protected abstract PaymentMethodEnum paymentMethod();

    /**
     * Runs after injection, so paymentMethod must already return its constant without relying on
     * other state.
     */
    @PostConstruct
    public void register() {
        PayFactory.register(paymentMethod(), this);
    }

    @Override
    public ResponseData<String> paymentCallback(PayNotifyReqVO parameter, List<OutOrder> outOrderList, List<OutOrderPaymentRecord> outOrderPaymentRecords, OutOrderPayment outOrderPayment) {
        // Default for channels that settle synchronously; channels that confirm later through a
        // callback must override it.
        return ResponseData.error(paymentMethod().getDesc() + "没有支付回调！");
    }

    @Override
    public ResponseData<String> refundCallback(RefundCallBackReqVo parameter, List<OutOrder> outOrderList, List<OutOrderPaymentRecord> outOrderPaymentRecords, OutOrderPayment outOrderPayment) {
        // Same default for refunds; only channels that confirm refunds asynchronously should
        // override it.
        return ResponseData.error(paymentMethod().getDesc() + "没有退款回调！");
    }

    /**
     * 金额（元）转为分
     */
    protected Integer toFen(BigDecimal amount) {
        // intValue drops any fraction of a fen, so 12.345 becomes 1234.5 and then 1234, while
        // 12.34 becomes 1234. A null amount throws, and values beyond the int range wrap.
        return amount.multiply(new BigDecimal(100)).intValue();
    }

    /**
     * 订单实付合计
     */
    protected BigDecimal actualPayment(List<OutOrder> outOrderList) {
        // An empty list sums to zero. Any order with a null actual payment makes the sum throw.
        return outOrderList.stream().map(OutOrder::getActualPayment).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 订单名称，作支付标题
     */
    protected String subject(List<OutOrder> outOrderList) {
        // Removes repeated names before joining, so names A, B, A give "A、B". An empty list gives
        // an empty string.
        return outOrderList.stream().map(OutOrder::getOrderEntryName).distinct().collect(Collectors.joining("、"));
    }

    /**
     * 支付落库：支付单与订单置为 paymentStatus（已支付或支付确认中），记录支付流水
     */
    protected ResponseData<PayVo> savePayment(PayDto parameter, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList,
                                              Integer paymentStatus, String transactionNo, String paymentTransactionNo) {
        outOrderPayment.setPaymentMethod(paymentMethod().getValue());
        outOrderPayment.setPayChannel(paymentMethod().getPayChannel());
        // Keeps the stored payment type when the request does not name one.
        if (parameter.getPaymentType() != null) {
            outOrderPayment.setPaymentType(parameter.getPaymentType());
        }
        outOrderPayment.setPaymentStatus(paymentStatus);
        // Marks the full total as paid; partial payment is not modelled here.
        outOrderPayment.setActualPayment(outOrderPayment.getTotalAmount());
        outOrderPayment.setPaymentTime(new Date());
        outOrderPayment.setCheckerId(parameter.getOperatorId());
        outOrderPayment.setCheckerName(parameter.getOperatorName());
        outOrderPayment.setPaymentTransactionNo(paymentTransactionNo);
        // Zero updated rows means the payment row was not found, so processing stops before any
        // order is touched.
        if (outOrderPaymentMapper.updateById(outOrderPayment) == 0) {
            throw new RunDisplayException("变更支付信息失败");
        }
        List<OutOrderPaymentRecord> records = new ArrayList<>();
        for (OutOrder order : outOrderList) {
            // Each order's actual payment is reset to its own total, matching the payment-level
            // setting above.
            order.setActualPayment(order.getTotalAmount());
            order.setPaymentStatus(paymentStatus);
            if (outOrderMapper.updateById(order) == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            // A payment record counts one unit with positive amounts. The refund records in
            // saveRefund mirror it with -1 and negated amounts.
            records.add(newRecord(outOrderPayment, order, transactionNo, OperationTypeEnum.PAYMENT.getValue(), paymentStatus,
                    1, order.getAmount(), order.getTotalAmount()));
        }
        // Every order must yield exactly one inserted record. An empty order list passes, because
        // zero inserted equals zero orders.
        if (outOrderPaymentRecordMapper.batchInsert(records) != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        PayVo payVo = new PayVo();
        // Copies every same-named property from the payment row. The lines after it fill in the
        // fields whose names differ.
        BeanUtils.copyProperties(outOrderPayment, payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return ResponseData.success(payVo);
    }

    /**
     * 退款落库：已退款时订单置为已退款，支付单按剩余已支付订单置为部分/全额退款；未到账时订单与支付单置为退款确认中，等退款回调；记录退款流水
     */
    protected ResponseData<PayRefundVo> saveRefund(PayRefundDto parameter, OutOrderPayment outOrderPayment, List<OutOrder> outOrderList,
                                                   String refundTransactionNo, boolean received) {
        // The refund is the sum of the selected orders' actual payments, so each listed order is
        // refunded in full.
        BigDecimal refundAmount = actualPayment(outOrderList);
        // Counted before any order is updated, so the orders being refunded are still among the
        // paid ones. Example: three paid orders with two refunded gives 3 > 2, a partial refund.
        // Refunding all three gives 3 > 3, which is false, so the payment becomes fully refunded.
        long paidOrders = outOrderMapper.selectCount(paidOrderQuery(outOrderPayment));
        // If the money has not yet arrived, the payment waits in refund-confirming state. The
        // refund callback later settles it through confirm.
        PaymentStatusEnum paymentStatusEnum = !received ? PaymentStatusEnum.PAYMENT_REFUND_CONFIRMED
                : paidOrders > outOrderList.size() ? PaymentStatusEnum.PAYMENT_PARTIAL_REFUND : PaymentStatusEnum.PAYMENT_REFUNDED;
        Integer orderStatus = received ? PaymentStatusEnum.PAYMENT_REFUNDED.getValue() : PaymentStatusEnum.PAYMENT_REFUND_CONFIRMED.getValue();
        // Refunds accumulate across calls. Example: an actual payment of 100 with earlier refunds
        // of 0, refunded by 30, leaves a refund amount of 30 and an actual payment of 70. A null
        // actual payment on the row would throw.
        BigDecimal refunded = outOrderPayment.getRefundAmount() == null ? BigDecimal.ZERO : outOrderPayment.getRefundAmount();
        outOrderPayment.setRefundAmount(refunded.add(refundAmount));
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment().subtract(refundAmount));
        outOrderPayment.setPaymentStatus(paymentStatusEnum.getValue());
        outOrderPayment.setRefundTime(new Date());
        outOrderPayment.setRefundTransactionNo(refundTransactionNo);
        outOrderPayment.setRefundCheckerId(parameter.getOperatorId());
        outOrderPayment.setRefundCheckerName(parameter.getOperatorName());
        if (outOrderPaymentMapper.updateById(outOrderPayment) == 0) {
            throw new RunDisplayException("变更支付信息失败");
        }
        // A new internal transaction number shared by all records of this refund. The channel's
        // refundTransactionNo is stored on the payment row instead.
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> records = new ArrayList<>();
        for (OutOrder order : outOrderList) {
            // The order's own actual payment is left as is; its refund amount records the whole
            // sum taken back.
            order.setRefundAmount(order.getActualPayment());
            order.setPaymentStatus(orderStatus);
            // A shipped order is set back to the delivery-required state.
            if (DeliveryStatusEnum.DELIVERY_SHIPPED.getValue().equals(order.getDeliveryStatus())) {
                order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REQUIRED.getValue());
            }
            if (outOrderMapper.updateById(order) == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            // Negated amounts and quantity -1 let the payment and refund records of one order sum
            // to zero. Example: an amount of 50 is written as -50.
            records.add(newRecord(outOrderPayment, order, transactionNo, OperationTypeEnum.PAYMENT_REFUND.getValue(),
                    orderStatus, -1, order.getAmount().negate(), order.getActualPayment().negate()));
        }
        if (outOrderPaymentRecordMapper.batchInsert(records) != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        PayRefundVo payRefundVo = new PayRefundVo();
        BeanUtils.copyProperties(outOrderPayment, payRefundVo);
        payRefundVo.setName(outOrderPayment.getPatientName());
        payRefundVo.setTransactionNumber(transactionNo);
        payRefundVo.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
        return ResponseData.success(payRefundVo);
    }

    /**
     * 回调确认：确认中的订单与流水置为已支付或已退款
     */
    protected ResponseData<String> confirm(List<OutOrder> outOrderList, List<OutOrderPaymentRecord> outOrderPaymentRecords,
                                           OutOrderPayment outOrderPayment, boolean refund) {
        // The same status goes to every record and order passed in. The caller chooses which ones
        // are still awaiting confirmation.
        Integer status = refund ? PaymentStatusEnum.PAYMENT_REFUNDED.getValue() : PaymentStatusEnum.PAYMENT_COMPLETED.getValue();
        for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
            record.setPaymentStatus(status);
            if (outOrderPaymentRecordMapper.updateById(record) == 0) {
                throw new RunDisplayException("变更记录信息失败");
            }
        }
        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(status);
            if (refund) {
                // The whole actual payment counts as refunded, as in saveRefund.
                order.setRefundAmount(order.getActualPayment());
            }
            if (outOrderMapper.updateById(order) == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
        }
        if (refund) {
            // Counted after the orders above were marked refunded, so any order still paid means
            // some orders under this payment were not refunded. That is why the test is against 0
            // here, and not against the list size as in saveRefund.
            long paidOrders = outOrderMapper.selectCount(paidOrderQuery(outOrderPayment));
            status = paidOrders > 0 ? PaymentStatusEnum.PAYMENT_PARTIAL_REFUND.getValue() : PaymentStatusEnum.PAYMENT_REFUNDED.getValue();
            // Only a refund confirmation moves the refund time; a payment confirmation keeps the
            // original payment time.
            outOrderPayment.setRefundTime(new Date());
        }
        outOrderPayment.setPaymentStatus(status);
        if (outOrderPaymentMapper.updateById(outOrderPayment) == 0) {
            throw new RunDisplayException("变更支付信息失败");
        }
        return ResponseData.success(refund ? "退款成功" : "支付成功");
    }

    /**
     * 支付单下仍为已支付的正常订单
     */
    protected QueryWrapper<OutOrder> paidOrderQuery(OutOrderPayment outOrderPayment) {
        // Matches orders by the payment's pay order number that are in normal data status and
        // marked as payment completed. Orders that are refunded or awaiting refund confirmation
        // are left out.
        QueryWrapper<OutOrder> queryOrder = new QueryWrapper<>();
        queryOrder.eq("pay_order_no", outOrderPayment.getPayOrderNo())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        return queryOrder;
    }

    private OutOrderPaymentRecord newRecord(OutOrderPayment outOrderPayment, OutOrder order, String transactionNo, Integer operationType,
                                            Integer paymentStatus, Integer quantity, BigDecimal amount, BigDecimal actualPayment) {
        OutOrderPaymentRecord record = new OutOrderPaymentRecord();
        // BeanUtils copies the payment's id along with the other fields. Clearing it makes the
        // batch insert create new rows instead of reusing the payment's key.
        BeanUtils.copyProperties(outOrderPayment, record);
        record.setId(null);
        record.setOrderNo(order.getOrderNo());
        record.setDeliveryStatus(order.getDeliveryStatus());
        record.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        record.setAmount(amount);
        // The total stays the order's positive amount even when amount and actual payment are
        // negated for a refund.
        record.setTotalAmount(order.getAmount());
        record.setActualPayment(actualPayment);
        record.setPaymentStatus(paymentStatus);
        record.setQuantity(quantity);
        record.setOperationType(operationType);
        record.setTransactionNumber(transactionNo);
        // Both payment and refund records are stamped with the current time as their payment time.
        record.setPaymentTime(new Date());
        return record;
    }
}
