package com.eltavel.outpatient.web.service.impl;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.dto.pay.OnlineHsRefundDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentTypeEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.hsModel.respones.Setldetail;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OutPayServiceImpl implements OutPayService {
    private static final Logger logger= LoggerFactory.getLogger(RocketMQProducerController.class);
    @Resource
    private RocketMQProducer rocketMQProducer;
    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;
    @Autowired
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;
    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Override
    public ResponseData onlineHsRefund(OnlineHsRefundDto onlineHsRefundDto) {
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no",onlineHsRefundDto.getPayOrderNo())
                .eq("payment_status",PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        OutOrderPayment outOrderPayment =outOrderPaymentMapper.selectOne(queryWrapper);
        if (Objects.isNull(outOrderPayment)) {
            return ResponseData.error("未查询到有效订单！");
        }
        Boolean isDrug =false;
        List<OutOrder> presOrderList = new ArrayList<>();
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no",onlineHsRefundDto.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        ResponseData responseData1 = this.checkOnLineOFFLineList(outOrderList,onlineHsRefundDto.getOperatorSource());
        if (!responseData1.isSuccess()){
            return responseData1;
        }
        for (OutOrder order : outOrderList) {
            if ("20".equals(order.getOrderType()) || "30".equals(order.getOrderType()) || "40".equals(order.getOrderType())) {
                isDrug =true;
                presOrderList.add(order);
            }
        }
        if (isDrug){
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(onlineHsRefundDto.getTenantId(),presOrderList,onlineHsRefundDto.getOpterName(),new Integer(onlineHsRefundDto.getOpter()));
            if (!drugResponseData.isSuccess()){
                return drugResponseData;
            }
        }
        Setlinfo setlinfo = onlineHsRefundDto.getSetlinfo();
        List<Setldetail> setldetail = onlineHsRefundDto.getSetldetail();
        outOrderPayment.setRefundAmount(setlinfo.getMedfee_sumamt().negate());
        outOrderPayment.setRefundTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));
        outOrderPayment.setRefundTransactionNo(setlinfo.getSetl_id());
        outOrderPayment.setRefundCheckerId(new Integer(onlineHsRefundDto.getOpter()));
        outOrderPayment.setRefundCheckerName(onlineHsRefundDto.getOpterName());
        outOrderPayment.setRefundSetlId(setlinfo.getSetl_id());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment().subtract(setlinfo.getMedfee_sumamt()));
        outOrderPaymentMapper.updateById(outOrderPayment);
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> outOrderPaymentRecords =new ArrayList<>();
        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            order.setActualPayment(order.getTotalAmount());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setPaymentTime(new Date());
            outOrderPaymentRecord.setId(null);
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount().negate());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            outOrderPaymentRecord.setQuantity(-1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecord.setCheckerName(onlineHsRefundDto.getOpterName());
            outOrderPaymentRecord.setCheckerId(new Integer(onlineHsRefundDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);
            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
            // insert gave no id back: look up a matching stored record
            if (outOrderPaymentRecord.getId() == null) {
                List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery()
                        .eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                        .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus())
                        .eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo())
                        .eq(OutOrderPaymentRecord::getAmount, order.getAmount())
                        .eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue())
                );
                if (list.size() > 0) {
                    Integer id = list.get(0).getId();
                    outOrderPaymentRecord.setId(id);
                }
            }
            outOrderPaymentRecords.add(outOrderPaymentRecord);
            if ("20".equals(order.getOrderType()) || "30".equals(order.getOrderType()) || "40".equals(order.getOrderType())) {
                presOrderList.add(order);
            }
        }
        //保存交易信息
        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        BeanUtils.copyProperties(setlinfo,hsSettlementInfoEntity);
        hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(setldetail));
        hsSettlementInfoEntity.setTenantId(onlineHsRefundDto.getTenantId());
        hsSettlementInfoEntity.setSettlmentStatus("2");
        hsSettlementInfoEntity.setInsuplc_admdvs(outOrderPayment.getInsuplcAdmdvs());
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        try {
            outOrderPayment.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrderPayment.getPaymentStatus()).getDesc());
            outOrderPayment.setPaymentMethodName(PaymentMethodEnum.getValueEnum(outOrderPayment.getPaymentMethod()).getDesc());
            outOrderPayment.setSettlementMethodName(SettlementMethodEnum.getValueEnum(outOrderPayment.getSettlementMethod()).getDesc());
            String source = outOrderPayment.getSource() != null ? outOrderPayment.getSource() : "";
            switch (source) {
                case "1":
                    outOrderPayment.setSource("线上");
                    break;
                case "2":
                    outOrderPayment.setSource("线下");
                    break;
            }
            Integer status = outOrderPayment.getStatus();
            switch (status) {
                case 0:
                    outOrderPayment.setStatusName("删除");
                    break;
                case 1:
                    outOrderPayment.setStatusName("正常");
                    break;
                case 2:
                    outOrderPayment.setStatusName("已过期");
                    break;
                case 3:
                    outOrderPayment.setStatusName("已作废");
                    break;
            }
            for (OutOrder outOrder : outOrderList) {
                String source1 = outOrder.getSource() != null ? outOrder.getSource() : "";
                switch (source1) {
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;
                }
                Integer status1 = outOrder.getStatus();
                switch (status1) {
                    case 0:
                        outOrder.setStatusName("删除");
                        break;
                    case 1:
                        outOrder.setStatusName("正常");
                        break;
                    case 2:
                        outOrder.setStatusName("已过期");
                        break;
                    case 3:
                        outOrder.setStatusName("已作废");
                        break;
                }
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus() != null ? outOrder.getDeliveryStatus() : 0).getDesc());
            }

            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                Integer status1 = record.getStatus();
                switch (status1) {
                    case 0:
                        record.setStatusName("删除");
                        break;
                    case 1:
                        record.setStatusName("正常");
                        break;
                    case 2:
                        record.setStatusName("已过期");
                        break;
                    case 3:
                        record.setStatusName("已作废");
                        break;
                }
                record.setPaymentMethodName(PaymentMethodEnum.getValueEnum(record.getPaymentMethod()).getDesc());
                record.setPaymentStatusName(PaymentStatusEnum.getValueEnum(record.getPaymentStatus()).getDesc());
                if (record.getDeliveryStatus() != null) {
                    record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                }
                if (record.getMedicalInsuranceType() != null) {
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                Integer paymentType = record.getPaymentType();
                switch (paymentType) {
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }
                Integer operationType = record.getOperationType();
                switch (operationType) {
                    case 1:
                        record.setOperationTypeName("支付");
                        break;
                    case 2:
                        record.setOperationTypeName("退款");
                        break;
                }
            }

            List<PatientEntity> patientList = new ArrayList<>();
            List<OutOrderPayment> orderPaymentList = new ArrayList<>();
            PatientEntity entity = new PatientEntity();
            if (outOrderPayment.getId() == null) {
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if (StringUtils.isNotBlank(payOrderNo)) {
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if (outOrderPayments.size() > 0) {
                        outOrderPayment.setId(outOrderPayments.get(0).getId());
                    }
                }
            }
            entity.setMsg("OutPayServiceImpl.onlineHsRefund-"+outOrderPayment.getId());
            entity.setId(outOrderPayment.getPatientId());
            outOrderPayment.setOrderList(outOrderList);
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            orderPaymentList.add(outOrderPayment);
            entity.setPaymentList(orderPaymentList);
            patientList.add(entity);
            String key = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(patientList);

            //发送消息
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]失败 \n" + throwable);
                }
            }, 5000L, 1, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment,payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return ResponseData.success(payVo);
    }

    @Override
    public ResponseData wisdomPay(HsPayDto hsPayDto) {
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no",hsPayDto.getPayOrderNo());
        OutOrderPayment outOrderPayment =outOrderPaymentMapper.selectOne(queryWrapper);
        outOrderPayment.setActualPayment(hsPayDto.getActualPayment());
        outOrderPayment.setPaymentMethod(hsPayDto.getPaymentMethod());
        outOrderPayment.setPayChannel(PaymentMethodEnum.getEnum(hsPayDto.getPaymentMethod()).getPayChannel());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderPayment.setPaymentType(PaymentTypeEnum.OFFLINE_PAYMENT.getValue());
        outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(hsPayDto.getPaymentTime()));
        outOrderPayment.setCheckerId(new Integer(hsPayDto.getOpter()));
        outOrderPayment.setCheckerName(hsPayDto.getOpter_name());
        outOrderPaymentMapper.updateById(outOrderPayment);
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no",hsPayDto.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            order.setActualPayment(order.getTotalAmount());
            String transactionNo = UUIDUtils.getTransactionNo();
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setId(null);
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            outOrderPaymentRecord.setQuantity(1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecord.setCheckerName(hsPayDto.getOpter_name());
            outOrderPaymentRecord.setCheckerId(new Integer(hsPayDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);
            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
        }
        return ResponseData.success(hsPayDto.getPayOrderNo());
    }

}
