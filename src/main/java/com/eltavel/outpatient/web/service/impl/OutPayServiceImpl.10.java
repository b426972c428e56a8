package com.eltavel.outpatient.web.service.impl;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.pay.HsRefundDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.hsModel.request.RefundRequest;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.model.hsSettlement.OutHsSettlementInfoDetaiEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoDetailMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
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
import org.springframework.transaction.annotation.Transactional;

@Service
public class OutPayServiceImpl implements OutPayService {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    @Resource
    private RocketMQProducer rocketMQProducer;
    @Resource
    private OutHsSettlementInfoDetailMapper outHsSettlementInfoDetailMapper;
    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private HsServiceFeign hsServiceFeign;
    @Autowired
    private SysServiceFeign sysServiceFeign;
    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;
    @Autowired
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;
    @Autowired
    private OutPrescriptionService outPrescriptionService;

    private  static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);

    @Override
    @Transactional
    public ResponseData<?> hsRefund(HsRefundDto hsRefundDto) {
        PatientEntity entity = new PatientEntity();
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper
                .eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no", hsRefundDto.getPayOrderNo())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (Objects.isNull(outOrderPayment)) {
            return ResponseData.error("未查询到有效订单！");
        }

        Boolean isDrug = false;
        List<OutOrder> presOrderList = new ArrayList<>();

        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no", hsRefundDto.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);

        ResponseData responseData1 = checkOnLineOFFLineList(outOrderList, hsRefundDto.getOperatorSource());
        if (!responseData1.isSuccess()) {
            return responseData1;
        }
        for (OutOrder order : outOrderList) {
            if ("20".equals(order.getOrderType()) || "30".equals(order.getOrderType()) || "40".equals(order.getOrderType())) {
                isDrug = true;
                presOrderList.add(order);
            }
        }
        if (isDrug) {
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(hsRefundDto.getTenantId(), presOrderList, hsRefundDto.getOpterName(), new Integer(hsRefundDto.getOpter()));
            if (!drugResponseData.isSuccess()) {
                return drugResponseData;
            }
        }
        RefundRequest refundRequest = new RefundRequest();
        refundRequest.setChrg_bchno(hsRefundDto.getPayOrderNo());
        refundRequest.setIpt_otp_no(outOrderPayment.getOutpatientNo());
        refundRequest.setPsn_no(outOrderPayment.getPsnNo());
        refundRequest.setMdtrt_id(outOrderPayment.getMdtrtId());
        refundRequest.setSetl_id(outOrderPayment.getSetlId());
        refundRequest.setOpter(hsRefundDto.getOpter());
        refundRequest.setOpter_name(hsRefundDto.getOpterName());
        refundRequest.setOpter_type(hsRefundDto.getOpterType());
        refundRequest.setSign_no(hsRefundDto.getSign_no());
        refundRequest.setTenantId(hsRefundDto.getTenantId());
        refundRequest.setInsuplc_admdvs(outOrderPayment.getInsuplcAdmdvs());
        log.info("医保退费入参+++{}", JSONObject.toJSONString(refundRequest));
        ResponseData<?> responseData = hsServiceFeign.hsRefund(refundRequest);
        log.info("医保退费返回==={}", JSONObject.toJSONString(responseData));
        if (Objects.isNull(responseData) || responseData.isError()) {
            return responseData;
        }
        PaymentResponse paymentResponse = JSONObject.parseObject(JSONObject.toJSONString(responseData.getData()), PaymentResponse.class);
        Setlinfo setlinfo = paymentResponse.getSetlinfo();
        outOrderPayment.setRefundAmount(setlinfo.getMedfee_sumamt().negate());
        outOrderPayment.setRefundTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));
        outOrderPayment.setRefundTransactionNo(setlinfo.getSetl_id());
        outOrderPayment.setRefundCheckerId(new Integer(hsRefundDto.getOpter()));
        outOrderPayment.setRefundCheckerName(hsRefundDto.getOpterName());
        outOrderPayment.setRefundSetlId(setlinfo.getSetl_id());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        //退款后实退
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment().subtract(outOrderPayment.getRefundAmount()));
        outOrderPaymentMapper.updateById(outOrderPayment);
        //生成唯一交易编号
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();

        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            order.setActualPayment(order.getTotalAmount());
            order.setRefundAmount(order.getTotalAmount());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setPaymentTime(new Date());
            outOrderPaymentRecord.setId(null);
            //原订单编号
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            //退款
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            //退款后实退
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount().negate());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            outOrderPaymentRecord.setQuantity(-1);
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            //订单支付记录
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            outOrderPaymentRecord.setCheckerName(hsRefundDto.getOpterName());
            outOrderPaymentRecord.setCheckerId(new Integer(hsRefundDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);
            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
            log.info("1医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            entity.setMsg("1医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            if(outOrderPaymentRecord.getId()==null){
                List<OutOrderPaymentRecord> list  = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery().eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                        .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus()).eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo()).eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue()));
                if(list.size()>0){
                    Integer id = list.get(0).getId();
                    if(id!=null){
                        outOrderPaymentRecord.setId(id);
                    }
                }
            }
            log.info("2医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            entity.setMsg(entity.getMsg()+"--->2医保退款，退款记录id:"+outOrderPaymentRecord.getId());
            //存下退款记录
            outOrderPaymentRecords.add(outOrderPaymentRecord);
            //判断是否需要退药
            if ("20".equals(order.getOrderType()) || "30".equals(order.getOrderType()) || "40".equals(order.getOrderType())) {

                presOrderList.add(order);
            }
        }

        //处理结算信息
        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        BeanUtils.copyProperties(paymentResponse.getSetlinfo(), hsSettlementInfoEntity);
        hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(paymentResponse.getSetldetail()));
        hsSettlementInfoEntity.setTenantId(hsRefundDto.getTenantId());
        hsSettlementInfoEntity.setSettlmentStatus("2");
        hsSettlementInfoEntity.setInsuplc_admdvs(outOrderPayment.getInsuplcAdmdvs());
        hsSettlementInfoEntity.setRefdSetlFlag(1);
        //添加退款结算信息
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        //修改支付结算信息
        HsSettlementInfoEntity originalChargeHsSettlement = new HsSettlementInfoEntity();
        originalChargeHsSettlement.setRefdSetlFlag(1);
        outHsSettlementInfoMapper.update(originalChargeHsSettlement, Wrappers.<HsSettlementInfoEntity>lambdaQuery().eq(HsSettlementInfoEntity::getSetl_id, outOrderPayment.getSetlId()));

        //结算费用
        JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());
        if (jsonArray != null && !jsonArray.isEmpty()) {
            List<OutHsSettlementInfoDetaiEntity> detailList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OutHsSettlementInfoDetaiEntity detail = new OutHsSettlementInfoDetaiEntity();
                detail.setTenantId(hsSettlementInfoEntity.getTenantId());
                detail.setSetlId(hsSettlementInfoEntity.getSetl_id());
                detail.setFundPayType(jsonObject.getString("fund_pay_type"));
                if (!StrUtil.isBlank(detail.getFundPayType())) {
                    SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                    sysDictValueDTO.setType("fund_pay_type");
                    sysDictValueDTO.setValue(detail.getFundPayType());
                    //查询基金支付类型
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, hsSettlementInfoEntity.getTenantId() + "");
                    List<SysDictValueVo> data = pageResponseData.getData().getRecords();
                    detail.setFundPayTypeName(data != null && !data.isEmpty() ? data.get(0).getLabel() : "");
                }
                detail.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                detail.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                detail.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                detailList.add(detail);
            }
            outHsSettlementInfoDetailMapper.insertList(detailList);
        }

        /**MQ*/
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment, payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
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
                //0删除、1正常、2已过期、3已作废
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
                    //0删除、1正常、2已过期、3已作废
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
                log.info("3医保退款，退款记录id:"+record.getId());
                entity.setMsg(entity.getMsg()+"--->3医保退款，退款记录id:"+record.getId());
                Integer status1 = record.getStatus();
                switch (status1) {
                    //0删除、1正常、2已过期、3已作废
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
                switch (record.getPaymentType()) {
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }
                switch (record.getOperationType()) {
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
            //查询支付id
            if(outOrderPayment.getId()==null){
                String payOrderNo = outOrderPayment.getPayOrderNo();
                if(StringUtils.isNotBlank(payOrderNo)){
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                    if(outOrderPayments.size()>0){
                        outOrderPayment.setId(outOrderPayments.get(0).getId());
                    }
                }
            }
            entity.setMsg("OutPayServiceImpl.hsRefund-"+outOrderPayment.getId());
            entity.setId(outOrderPayment.getPatientId());
            outOrderPayment.setOrderList(outOrderList);
            if(outOrderPaymentRecords.size()>0){
                log.info("3医保退款，退款记录id:"+outOrderPaymentRecords.get(0).getId());
                entity.setMsg(entity.getMsg()+"--->4医保退款，退款记录id:"+outOrderPaymentRecords.get(0).getId());
                if(outOrderPaymentRecords.get(0).getId()==null){
                    List<OutOrderPaymentRecord> list  = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery().eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                            .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus()).eq(OutOrderPaymentRecord::getOrderNo, outOrderPaymentRecords.get(0).getOrderNo()).eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue()));
                    if(list.size()>0){
                        Integer id = list.get(0).getId();
                        if(id!=null){
                            outOrderPaymentRecords.get(0).setId(id);
                        }
                    }
                }
            }
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            orderPaymentList.add(outOrderPayment);
            entity.setPaymentList(orderPaymentList);
            patientList.add(entity);
            String uuid = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(patientList);
            log.info("4医保退款，退款的json:"+msg);
            entity.setMsg(entity.getMsg()+"--->4医保退款，退款的json:"+msg);
            /**
             * 异步发送消息
             */
            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic", "TAG4", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]失败 \n" + throwable);
                }
            }, 5000L, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseData.success(payVo);
    }

}
