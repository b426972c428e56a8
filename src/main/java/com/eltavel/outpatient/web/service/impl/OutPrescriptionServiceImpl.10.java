package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.DrugMainStatusEnum;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);

    private final RocketMQProducer rocketMQProducer;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    @Autowired
    private OutPrescriptionDrugService outPrescriptionDrugService;

    @Autowired
    private HisManage hisManage;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

    @Resource
    private OutOrderPaymentMapper outOrderPaymentMapper;

    /**
     * 发药
     *
     * @param parameter 查询条件
     * @return 发药结果
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResponseData<String> dispenseMedicine(OutPrescriptionDto parameter) {
        //查询处方信息
        QueryWrapper<OutPrescription> query = new QueryWrapper<>();
        query.eq("tenant_id", parameter.getTenantId());
        query.eq("prescription_no", parameter.getPrescriptionNo());
        query.in("prescription_status", Arrays.asList(
                PrescriptionStatusEnum.STATUS_NORMAL.getValue(),
                PrescriptionStatusEnum.STATUS_FILE.getValue()));
        OutPrescription prescription = outPrescriptionMapper.selectOne(query);
        if (prescription == null) {
            return ResponseData.error("查询不到处方！");
        }
        if (StringUtils.isEmpty(prescription.getLnventoryNumber())) {
            return ResponseData.error("库存编号缺失，无法发药！");
        }
        //查询订单信息
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no", prescription.getPrescriptionNo());
        OutOrder order = outOrderMapper.selectOne(queryWrapper);

        if (order == null) {
            return ResponseData.error("找不到订单!");
        }

        //判断是否能够发药
        if (!order.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_COMPLETED.getValue())) {
            return ResponseData.error("未收费，不能发药!");
        }

        //查询出订单的收费记录
        QueryWrapper<OutOrderPaymentRecord> outOrderPaymentRecordQueryWrapper = new QueryWrapper<>();
        outOrderPaymentRecordQueryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentRecordQueryWrapper.eq("operation_type", OperationTypeEnum.PAYMENT.getValue());
        outOrderPaymentRecordQueryWrapper.eq("pay_order_no", order.getPayOrderNo());
        outOrderPaymentRecordQueryWrapper.eq("order_no", order.getOrderNo());
        OutOrderPaymentRecord outOrderPaymentRecord = this.outOrderPaymentRecordMapper.selectOne(outOrderPaymentRecordQueryWrapper);

        if (outOrderPaymentRecord == null) {
            return ResponseData.error("找不到支付记录！");
        }
        if (SourceEnum.ONLINE.getValue().equals(prescription.getSource())) {
            ResponseData onlineBaseData = this.hisManage.onlinePresDispenseMedicine(prescription, DrugMainStatusEnum.FINISH.getValue());
            if (!onlineBaseData.isSuccess()) {
                return onlineBaseData;
            }
        }

        //将订单的配送状态变为已发药
        order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_SENT.getValue());

        //填入发药时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        order.setDispenseDateTime(format.format(new Date()));
        int updateOrder = this.outOrderMapper.updateById(order);
        if (updateOrder == 0) {
            throw new RunDisplayException("变更订单信息失败");
        }

        //将订单的记录配送状态变为已发药
        outOrderPaymentRecord.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_SENT.getValue());
        int updatePaymentRecord = this.outOrderPaymentRecordMapper.updateById(outOrderPaymentRecord);
        if (updatePaymentRecord == 0) {
            throw new RunDisplayException("变更记录信息失败");
        }

        try {

            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patientEntity = new PatientEntity();

            //查询订单缴费表
            OutOrderPayment outOrderPayment = new OutOrderPayment();
            List<OutOrderPayment> outOrderPayments = this.outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                    .eq(OutOrderPayment::getPayOrderNo, order.getPayOrderNo()));
            if (outOrderPayments.size() > 0) {
                outOrderPayment = outOrderPayments.get(0);
            }

            List<OutOrderPayment> paymentList = new ArrayList<>();
            List<OutOrder> outOrderList = new ArrayList<>();
            List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();

            //放入对应集合
            outOrderList.add(order);
            outOrderPaymentRecords.add(outOrderPaymentRecord);


            //订单状态
            for (OutOrder outOrder : outOrderList) {
                //来源翻译
                String orderSource = outOrder.getSource() != null ? outOrder.getSource() : "";
                switch (orderSource) {
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;

                }

                //订单状态翻译
                Integer orderStatus = outOrder.getStatus();
                switch (orderStatus) {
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


            //支付记录状态
            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                Integer recordStatus = record.getStatus();
                switch (recordStatus) {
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
                    record.setDeliveryStatusName((DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc()));
                }
                if (record.getMedicalInsuranceType() != null) {
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                if (record.getSettlementMethod() != null) {
                    record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                }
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

            //封装三级结构
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            outOrderPayment.setOrderList(outOrderList);
            paymentList.add(outOrderPayment);
            patientEntity.setPaymentList(paymentList);

            //缴费表无id时按订单号补全id
            if (outOrderPayment.getId() == null) {
                //根据订单号获取订单缴费表记录
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if (StringUtils.isNotBlank(payOrderNo)) {
                    List<OutOrderPayment> outOrderPayments1 = this.outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                            .eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if (outOrderPayments1.size() > 0) {
                        outOrderPayment.setId(outOrderPayments1.get(0).getId());
                    }
                }
            }

            patientEntity.setMsg("OutPrescriptionServiceImpl.dispenseMedicine" + "-" + outOrderPayment.getId());
            list.add(patientEntity);

            String uuid = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(list);
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送异步消息-患者]失败 \n" + throwable);
                }
            }, 5000L, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }

        //确认出库
        outPrescriptionDrugService.confirmOutbound(prescription.getLnventoryNumber(), parameter.getTenantId(), parameter);
        log.debug("发药-->>发药结束");
        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.DISPENSE_MEDICINE, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
        return ResponseData.success("发药完成！");
    }


}
