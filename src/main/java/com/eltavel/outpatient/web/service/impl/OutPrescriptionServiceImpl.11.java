package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryWesternMedicinePrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutMedicalDiagnosisTypeEnum;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.util.HyposensitizationUtil;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionPrintingDataVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicineDrugsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {
    private final static Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    private final RocketMQProducer rocketMQProducer;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    @Autowired
    private OutPrescriptionDrugService outPrescriptionDrugService;

    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);
    @Resource
    private OutOrderPaymentMapper outOrderPaymentMapper;

    /**
     * 出库服务  退药
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResponseData<String> withdrawalOfMedication(OutPrescriptionDto parameter) {

        //根据处方号和租户查询处方信息
        QueryWrapper<OutPrescription> query = new QueryWrapper<OutPrescription>();
        query.eq("tenant_id", parameter.getTenantId());
        query.eq("prescription_no", parameter.getPrescriptionNo());
        query.in("prescription_status", Arrays.asList(PrescriptionStatusEnum.STATUS_NORMAL.getValue(), PrescriptionStatusEnum.STATUS_FILE.getValue()));
        OutPrescription prescription = outPrescriptionMapper.selectOne(query);
        if (prescription == null) {
            return ResponseData.error("查询不到处方！");
        }
        if (StringUtils.isEmpty(prescription.getLnventoryNumber())) {
            return ResponseData.error("库存编号缺失，无法发药！");
        }
        //门诊挂号记录
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<AdmissionEntity>();
        queryAdmissionEntity.eq("outpatient_no",prescription.getOutpatientNo());
        AdmissionEntity admissionEntity =admissionMapper.selectOne(queryAdmissionEntity);
        log.debug("退药-->查询门诊记录:{}", JSON.toJSONString(admissionEntity));
        if (ObjectUtils.isEmpty(admissionEntity)){
            throw new RunDisplayException("门诊记录查询失败");
        }
        //根据租户和处方号查询处方药品列表
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.
                queryPrescriptionDrugsByPresNo(prescription.getTenantId(), prescription.getPrescriptionNo());
        if (CollectionUtils.isEmpty(outPrescriptionDrugs)) {
            return ResponseData.error("未查询到处方药品信息");
        }
        //查询处方对应的订单
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no", prescription.getPrescriptionNo());
        OutOrder order = outOrderMapper.selectOne(queryWrapper);
        if (order == null) {
            return ResponseData.error("找不到订单!");
        }
        if (!order.getDeliveryStatus().equals(DeliveryStatusEnum.DELIVERY_SENT.getValue())) {
            return ResponseData.error("未发药，不能退药!");
        }
        QueryWrapper<OutOrderPaymentRecord> outOrderPaymentRecordQueryWrapper = new QueryWrapper<>();
        outOrderPaymentRecordQueryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentRecordQueryWrapper.eq("operation_type", OperationTypeEnum.PAYMENT.getValue());
        outOrderPaymentRecordQueryWrapper.eq("pay_order_no", order.getPayOrderNo());
        outOrderPaymentRecordQueryWrapper.eq("order_no", order.getOrderNo());
        OutOrderPaymentRecord outOrderPaymentRecord = outOrderPaymentRecordMapper.selectOne(outOrderPaymentRecordQueryWrapper);
        if (outOrderPaymentRecord == null) {
            return ResponseData.error("找不到支付记录！");
        }
        order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REFUNDED.getValue());
        int updateOrder = outOrderMapper.updateById(order);
        if (updateOrder == 0) {
            throw new RunDisplayException("变更订单信息失败");
        }
        outOrderPaymentRecord.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REFUNDED.getValue());
        int updatePaymentRecord = outOrderPaymentRecordMapper.updateById(outOrderPaymentRecord);
        if (updatePaymentRecord == 0) {
            throw new RunDisplayException("变更记录信息失败");
        }
        try {
            //异步发送患者支付消息
            List<PatientEntity> list = new ArrayList();
            PatientEntity patientEntity = new PatientEntity();
            // 支付记录
            OutOrderPayment outOrderPayment = new OutOrderPayment();
            List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                    .eq(OutOrderPayment::getPayOrderNo, order.getPayOrderNo()));
            if(outOrderPayments.size()>0){
                outOrderPayment = outOrderPayments.get(0);
            }
            List<OutOrderPayment> paymentList = new ArrayList();
            // 订单列表
            List<OutOrder> outOrderList = new ArrayList();
            // 支付记录列表
            List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList();
            outOrderList.add(order);
            outOrderPaymentRecords.add(outOrderPaymentRecord);
            //设置订单显示名称
            for (OutOrder outOrder : outOrderList) {
                //订单渠道
                switch (outOrder.getSource() != null ? outOrder.getSource() : "") {
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;
                }
                //订单状态
                switch (outOrder.getStatus()) {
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

                //支付状态
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());
                //发药状态
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus()!=null?outOrder.getDeliveryStatus():0).getDesc());
            }
            //设置支付记录显示名称
            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                switch (record.getStatus()) {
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
                //支付方式
                record.setPaymentMethodName(PaymentMethodEnum.getValueEnum(record.getPaymentMethod()).getDesc());
                //支付状态
                record.setPaymentStatusName(PaymentStatusEnum.getValueEnum(record.getPaymentStatus()).getDesc());
                //发药状态
                if (record.getDeliveryStatus() != null) {
                    record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                }
                //医保类型
                if (record.getMedicalInsuranceType() != null) {
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                //结算方式
                if (record.getSettlementMethod() != null) {
                    record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());
                }
                //支付类型 { '1': '在线支付', '2': '线下支付' }
                switch (record.getPaymentType()) {
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }
                //操作类型 1支付 2退款
                switch (record.getOperationType()) {
                    case 1:
                        record.setOperationTypeName("支付");
                        break;
                    case 2:
                        record.setOperationTypeName("退款");
                }

            }
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            outOrderPayment.setOrderList(outOrderList);
            paymentList.add(outOrderPayment);
            patientEntity.setPaymentList(paymentList);
            //msg存入调用方法+支付表id，缺少支付表id时按支付单号补查
            if(outOrderPayment.getId() == null){
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if(StringUtils.isNotBlank(payOrderNo)){
                    List<OutOrderPayment> outOrderPayments1 = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                            .eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if(outOrderPayments1.size()>0){
                        outOrderPayment.setId(outOrderPayments1.get(0).getId());
                    }
                }
            }
            patientEntity.setMsg("OutPrescriptionServiceImpl.withdrawalOfMedication-"+outOrderPayment.getId());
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
            }, 5000, 1, uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //回退库存
        outPrescriptionDrugService.confirmOutack(prescription.getLnventoryNumber(), parameter.getTenantId(), parameter);
        log.debug("退药-->>库存结束");
        deleteRationDrugUse(prescription, outPrescriptionDrugs,admissionEntity);
        //写入处方操作记录 退药
        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.WITHDRAWAL_OF_MEDICATION, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
        //返回结果
        return ResponseData.success("退药完成！");
    }

    /**
     * 查询待发药信息
     */
    @Override
    public ResponseData<List<WesternMedicinePrescriptionVo>> queryWesternMedicine(QueryWesternMedicinePrescriptionDto parameter) {
        parameter.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        List<WesternMedicinePrescriptionVo> westernMedicine = outPrescriptionMapper.queryWesternMedicine(parameter);
        for (WesternMedicinePrescriptionVo record : westernMedicine) {
            //名称脱敏
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            record.setPatientName(patientName);
        }
        return ResponseData.success(westernMedicine);
    }

    @Override
    public ResponseData<QueryPrescriptionPrintingDataVo> queryPrescriptionPrintingData(OutPrescriptionDto parameter) {
        //查询门诊未退费处方
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper.queryNotRefundWesternMedicinePrescriptions(parameter.getTenantId(), parameter.getOutpatientNo(), parameter.getPrescriptionType(), null, null, null, null, null, null);
        if (CollectionUtils.isEmpty(prescriptionsVos)) {
            throw new RunDisplayException("处方查询失败");
        }
        //查询就诊人信息
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<AdmissionEntity>();
        queryAdmissionEntity.eq("outpatient_no", parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            throw new RunDisplayException("门诊记录查询失败");
        }
        admissionEntity.setMedicalFeeType(SettlementMethodEnum.getDesc(new Integer(Objects.isNull(admissionEntity.getMedicalType())?"1":admissionEntity.getMedicalType())));
        //查询就诊疾病信息
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(parameter.getTenantId(), admissionEntity.getPatientId(), admissionEntity.getOutpatientNo());
        //封装多个处方
        QueryPrescriptionPrintingDataVo queryPrescriptionPrintingDataVo = new QueryPrescriptionPrintingDataVo();
        BeanUtils.copyProperties(prescriptionsVos, queryPrescriptionPrintingDataVo);
        queryPrescriptionPrintingDataVo.setAdmissionEntity(admissionEntity);
        queryPrescriptionPrintingDataVo.setPrescriptionsVos(prescriptionsVos);
        //处方下刷出药品疾病
        for (WesternMedicinePrescriptionsVo vo : queryPrescriptionPrintingDataVo.getPrescriptionsVos()) {
            if (vo.getDrugList() == null || vo.getDrugList().isEmpty()) {
                continue;
            }
            WesternMedicineDrugsVo drug = vo.getDrugList().get(0);
            vo.setDiagCode(drug.getDiagCode());
            vo.setDiagName(drug.getDiagName());
        }
        //封装疾病相关信息
        if (!CollectionUtils.isEmpty(outMedicalRecordDiagnoses)) {
            Map<Integer, List<Out_DiagnosisDto>> diagnosisDtoMap = OutMedicalDiagnosisTypeEnum.getDiagnosisListMap(outMedicalRecordDiagnoses);
            queryPrescriptionPrintingDataVo.setDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
        }
        //支付状态和发药状态都为空时  总计设置成0
        for (WesternMedicinePrescriptionsVo vo : queryPrescriptionPrintingDataVo.getPrescriptionsVos()) {
            if (vo.getPaymentStatus() == null && vo.getDeliveryStatus() == null) {
                vo.setTotalPrescriptionAmount(BigDecimal.ZERO);
                vo.setTotalDrugsAmount(BigDecimal.ZERO);
            }
        }
        return ResponseData.success(queryPrescriptionPrintingDataVo);
    }
}
