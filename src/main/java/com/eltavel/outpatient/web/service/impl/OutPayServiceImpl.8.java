package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.MedicalInsuranceTypeEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentTypeEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.hsModel.request.OutpatientsettlementRequest;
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
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoDetailMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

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
public class OutPayServiceImpl implements OutPayService{

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    @Resource
    private RocketMQProducer rocketMQProducer;
    @Resource
    private OutHsSettlementInfoDetailMapper outHsSettlementInfoDetailMapper;
    @Autowired
    private CommonRequest commonRequest;
    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private RedisUtil redisUtil;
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

    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);

    @Override
    public ResponseData<String> hsPayment(HsPayDto hsPayDto) {
        //获取预结算结果
        Object o = redisUtil.get(hsPayDto.getPayOrderNo());
        if (Objects.isNull(o)){
            return ResponseData.error("未查到预结算信息！");
        }
        PaymentResponse paymentResponse = JSONObject.parseObject(o.toString(), PaymentResponse.class);
        if(SourceEnum.ONLINE.getValue().equals(paymentResponse.getOperatorSource())&&!SourceEnum.ONLINE.getValue().equals(hsPayDto.getOperatorSource())){
            return ResponseData.error("抱歉，线上订单暂时无法在线下操作！");
        }
        OutpatientsettlementRequest outpatientsettlementRequest=this.generateOutpatientsettlment(paymentResponse,hsPayDto);
        outpatientsettlementRequest.setAcct_used_flag(Objects.isNull(paymentResponse.getAcct_used_flag())?"1":paymentResponse.getAcct_used_flag());
        outpatientsettlementRequest.setPsn_setlway(Objects.isNull(paymentResponse.getPsn_setlway())?"01":paymentResponse.getPsn_setlway());
        //前置机结算
        ResponseData<?> outpatientsettlement = hsServiceFeign.outpatientsettlement(outpatientsettlementRequest);
        log.info("结算出参：{}", JSONObject.toJSONString(outpatientsettlement));
        if (!Objects.isNull(outpatientsettlement)&&!outpatientsettlement.isError()){

            PaymentResponse paymentSettlement  = JSONObject.parseObject(JSONObject.toJSONString(outpatientsettlement.getData()), PaymentResponse.class);
            try {
                Setlinfo setlinfo = paymentSettlement.getSetlinfo();
                QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
                queryWrapper
                        .eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                        .eq("pay_order_no",outpatientsettlementRequest.getChrg_bchno());
                OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
                outOrderPayment.setActualPayment(setlinfo.getMedfee_sumamt());
                if (!Objects.isNull(outpatientsettlementRequest.getPaymentMethod())&&BigDecimal.ZERO.compareTo(outpatientsettlementRequest.getPsn_cash_pay())<0){
                    outOrderPayment.setPaymentMethod(outpatientsettlementRequest.getPaymentMethod());
                    outOrderPayment.setPayChannel(PaymentMethodEnum.getEnum(outpatientsettlementRequest.getPaymentMethod()).getPayChannel());
                }else{
                    outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getValue());
                    outOrderPayment.setPayChannel(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getPayChannel());
                }

                outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
                outOrderPayment.setPaymentType(PaymentTypeEnum.OFFLINE_PAYMENT.getValue());
                outOrderPayment.setHsPayInfo(JSONObject.toJSONString(outpatientsettlement));
                outOrderPayment.setPsnNo(setlinfo.getPsn_no());
                outOrderPayment.setMdtrtId(setlinfo.getMdtrt_id());
                outOrderPayment.setSetlId(setlinfo.getSetl_id());
                outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));
                outOrderPayment.setPayCost(setlinfo.getAcct_pay());
                outOrderPayment.setPubCost(setlinfo.getFund_pay_sumamt());
                outOrderPayment.setOwnCost(setlinfo.getPsn_cash_pay());
                outOrderPayment.setPaymentTransactionNo(StrUtil.isBlank(hsPayDto.getPaymentTransactionNo())?setlinfo.getSetl_id():hsPayDto.getPaymentTransactionNo());
                outOrderPayment.setCheckerId(new Integer(hsPayDto.getOpter()));
                outOrderPayment.setCheckerName(hsPayDto.getOpter_name());
                outOrderPayment.setInsuplcAdmdvs(paymentResponse.getInsuplcAdmdvs());
                outOrderPayment.setInsutype(paymentResponse.getSetlinfo().getInsutype());
                outOrderPaymentMapper.updateById(outOrderPayment);
                pushEtube(outOrderPayment);
                QueryWrapper<OutOrder> queryOrderWrapper=new QueryWrapper<>();
                queryOrderWrapper
                        .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                        .eq("pay_order_no",outpatientsettlementRequest.getChrg_bchno());
                List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
                List<OutOrderPaymentRecord> outOrderPaymentRecords=new ArrayList<>();
                for (OutOrder order:outOrderList) {
                    order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
                    order.setActualPayment(order.getTotalAmount());
                    String transactionNo = UUIDUtils.getTransactionNo();
                    int num = outOrderMapper.updateById(order);

                    if(num ==0){
                        throw new RunDisplayException("变更订单信息失败");
                    }
                    OutOrderPaymentRecord outOrderPaymentRecord=new OutOrderPaymentRecord();
                    BeanUtils.copyProperties(outOrderPayment,outOrderPaymentRecord);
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
                    if(outOrderPaymentRecord.getId()==null){
                        //再次尝试获取一次id
                        List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery().eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo).eq(OutOrderPaymentRecord::getPaymentStatus, PaymentStatusEnum.PAYMENT_COMPLETED.getValue()).eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo()).eq(OutOrderPaymentRecord::getAmount,order.getAmount()).eq(OutOrderPaymentRecord::getOperationType,OperationTypeEnum.PAYMENT.getValue()));
                        if(list.size() >0){
                            Integer id = list.get(0).getId();
                            outOrderPaymentRecord.setId(id);
                        }

                    }
                    outOrderPaymentRecords.add(outOrderPaymentRecord);

                }

                HsSettlementInfoEntity hsSettlementInfoEntity =new HsSettlementInfoEntity();
                BeanUtils.copyProperties(paymentSettlement.getSetlinfo(),hsSettlementInfoEntity);
                hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(paymentSettlement.getSetldetail()));
                hsSettlementInfoEntity.setTenantId(hsPayDto.getTenantId());
                hsSettlementInfoEntity.setSettlmentStatus("1");
                hsSettlementInfoEntity.setInsuplc_admdvs(paymentResponse.getInsuplcAdmdvs());
                hsSettlementInfoEntity.setDise_codg(paymentResponse.getDiseCodg());
                hsSettlementInfoEntity.setDise_name(paymentResponse.getDiseName());
                log.info("插入医保结算信息，{}", JSONObject.toJSONString(hsSettlementInfoEntity));
                outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
                JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());
                if (jsonArray!=null&&!jsonArray.isEmpty()){
                    List<OutHsSettlementInfoDetaiEntity> hsSettlementInfoDetaiEntities = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        OutHsSettlementInfoDetaiEntity detaiEntity = new OutHsSettlementInfoDetaiEntity();
                        detaiEntity.setTenantId(hsSettlementInfoEntity.getTenantId());
                        detaiEntity.setSetlId(hsSettlementInfoEntity.getSetl_id());
                        detaiEntity.setFundPayType(jsonObject.getString("fund_pay_type"));
                        if (StrUtil.isBlank(detaiEntity.getFundPayType())){

                        }else {
                            SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                            sysDictValueDTO.setType("fund_pay_type");
                            sysDictValueDTO.setValue(detaiEntity.getFundPayType());
                            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, hsSettlementInfoEntity.getTenantId() + "");
                            List<SysDictValueVo> data =pageResponseData.getData().getRecords();
                            detaiEntity.setFundPayTypeName(data != null && !data.isEmpty()?data.get(0).getLabel():"");
                        }
                        detaiEntity.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                        detaiEntity.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                        detaiEntity.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                        hsSettlementInfoDetaiEntities.add(detaiEntity);
                    }
                    outHsSettlementInfoDetailMapper.insertList(hsSettlementInfoDetaiEntities);
                }

                List<String> strings = outOrderMapper.dispenseMedicineByOrder(outOrderList);

                for (String string:strings) {
                    OutPrescriptionDto outPrescriptionDto = new OutPrescriptionDto();
                    outPrescriptionDto.setPrescriptionNo(string);
                    Integer tenant = commonRequest.getTenant();
                    Integer userId = commonRequest.getUserId();
                    String userName = commonRequest.getUserName();
                    if (tenant==null){
                        tenant=hsPayDto.getTenantId();
                    }
                    if (userId==null){
                        userId=Integer.valueOf(hsPayDto.getOpter());
                    }
                    if (StringUtils.isBlank(userName)){
                        userName=hsPayDto.getOpter_name();
                    }
                    outPrescriptionDto.setTenantId(tenant);
                    outPrescriptionDto.setOperatorId(userId);
                    outPrescriptionDto.setOperatorName(userName);
                    outPrescriptionService.dispenseMedicine(outPrescriptionDto);
                }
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
                        default:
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
                        default:
                            break;
                    }
                    for (OutOrder entity : outOrderList) {
                        String source1 = entity.getSource() != null ? entity.getSource() : "";
                        switch (source1) {
                            case "1":
                                entity.setSource("线上");
                                break;
                            case "2":
                                entity.setSource("线下");
                                break;
                            default:
                                break;
                        }
                        Integer status1 = entity.getStatus();
                        switch (status1) {
                            case 0:
                                entity.setStatusName("删除");
                                break;
                            case 1:
                                entity.setStatusName("正常");
                                break;
                            case 2:
                                entity.setStatusName("已过期");
                                break;
                            case 3:
                                entity.setStatusName("已作废");
                                break;
                            default:
                                break;
                        }
                        entity.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(entity.getPaymentStatus()).getDesc());
                        entity.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(entity.getDeliveryStatus() != null ? entity.getDeliveryStatus() : 0).getDesc());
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
                            default:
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
                            default:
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
                            default:
                                break;
                        }
                    }

                    //发送支付信息
                    List<PatientEntity> patientList = new ArrayList<>();
                    List<OutOrderPayment> orderPaymentList = new ArrayList<>();
                    PatientEntity entity = new PatientEntity();
                    //支付表是否存在对应的数据
                    if(outOrderPayment.getId() == null){
                        String payOrderNo = outOrderPayment.getPayOrderNo();
                        if(StringUtils.isNotBlank(payOrderNo)){
                            List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));
                            if(outOrderPayments.size()>0){
                                outOrderPayment.setId(outOrderPayments.get(0).getId());
                            }
                        }
                    }
                    entity.setMsg("OutPayServiceImpl.hsPayment-"+outOrderPayment.getId());
                    entity.setId(outOrderPayment.getPatientId());
                    outOrderPayment.setOrderList(outOrderList);
                    outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
                    orderPaymentList.add(outOrderPayment);
                    entity.setPaymentList(orderPaymentList);
                    patientList.add(entity);
                    String uuid = UUIDUtils.getRandom(15, true);
                    String msg = JSONObject.toJSONString(patientList);

                    rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-patientPaymentTopic",
                            "TAG4",
                            msg,
                            new SendCallback() {
                                @Override
                                public void onSuccess(SendResult sendResult) {
                                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]成功 \n" + sendResult);
                                }

                                @Override
                                public void onException(Throwable throwable) {
                                    logger.info("rocketMQ[发送【支付详情】异步消息-患者]失败 \n" + throwable);
                                }
                            }, 5000, 1, uuid);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            CompletableFuture.runAsync(() -> {
                uploadHsFee(outOrderPayment, outOrderList);
            });

        } catch (Exception e) {
                e.printStackTrace();
                StringWriter stack = new StringWriter();
                e.printStackTrace(new PrintWriter(stack));
                log.info("结算失败支付单号为{}，错误信息：{}", hsPayDto.getPayOrderNo(),StrUtil.isBlank(e.getMessage())?stack:e.getMessage());
                return ResponseData.error( "本地结算处理失败！");
            }
            return ResponseData.success(hsPayDto.getPayOrderNo());
        }
        return ResponseData.error("结算失败{}", outpatientsettlement.getMsg());
    }
}
