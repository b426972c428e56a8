package com.eltavel.outpatient.web.service.impl;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.order.OnlineHsPayDto;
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
import com.eltavel.outpatient.api.hsModel.request.OutpatientsettlementRequest;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.model.hsSettlement.OutHsSettlementInfoDetaiEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.util.BaseResponse;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoDetailMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import java.math.BigDecimal;
import java.util.ArrayList;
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

/**
 * 支付
 */
@Service
public class OutPayServiceImpl implements OutPayService {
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
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    @Autowired
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;

    @Autowired
    private OutPrescriptionService outPrescriptionService;

    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);

    /**
     * 在线支付医保
     * @param onlineHsPayDto
     * @return
     */
    @Override
    public ResponseData onLineHsPay(OnlineHsPayDto onlineHsPayDto) {
        //更新就诊表的医疗类别和参保地
        AdmissionEntity admissionEntity = admissionMapper.queryAdmissionByOutpatientNo(onlineHsPayDto.getOutpatientNo()
                , onlineHsPayDto.getTenantId());
        admissionEntity.setMedicalOutpatientType(onlineHsPayDto.getSetlinfo().getMed_type());
        admissionEntity.setInsuplcAdmdvs(onlineHsPayDto.getInsuplcAdmdvs());
        admissionMapper.updateById(admissionEntity);
        PaymentResponse paymentResponse = new PaymentResponse();
        paymentResponse.setSetlinfo(onlineHsPayDto.getSetlinfo());
        paymentResponse.setMdtrtCertNo(onlineHsPayDto.getMdtrtCertNo());
        paymentResponse.setInsuplcAdmdvs(onlineHsPayDto.getInsuplcAdmdvs());

        OutpatientsettlementRequest outpatientsettlementRequest = generateOutpatientsettlment(paymentResponse,onlineHsPayDto);
        outpatientsettlementRequest.setAcct_used_flag(Objects.isNull(paymentResponse.getAcct_used_flag()) ? "1" : paymentResponse.getAcct_used_flag());
        outpatientsettlementRequest.setPsn_setlway(Objects.isNull(paymentResponse.getPsn_setlway()) ? "01" : paymentResponse.getPsn_setlway());
        BaseResponse<PaymentResponse> outpatientsettlement = BaseResponse.success(paymentResponse);
        Setlinfo setlinfo = onlineHsPayDto.getSetlinfo();
        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no", onlineHsPayDto.getPayOrderNo());
        //查询支付单
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        outOrderPayment.setSettlementMethod(onlineHsPayDto.getSettlementMethod());
        outOrderPayment.setActualPayment(setlinfo.getMedfee_sumamt()); //实际支付
        if (!Objects.isNull(outpatientsettlementRequest.getPaymentMethod()) && BigDecimal.ZERO.compareTo(outpatientsettlementRequest.getPsn_cash_pay()) < 0) {
            //患者个人自费大于0
            outOrderPayment.setPaymentMethod(outpatientsettlementRequest.getPaymentMethod());
            outOrderPayment.setPayChannel(PaymentMethodEnum.getEnum(outpatientsettlementRequest.getPaymentMethod()).getPayChannel());
        } else {
            //医保支付
            outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getValue());
            outOrderPayment.setPayChannel(PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getPayChannel());
        }
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
        outOrderPayment.setPaymentType(PaymentTypeEnum.OFFLINE_PAYMENT.getValue());
        outOrderPayment.setHsPayInfo(JSONObject.toJSONString(outpatientsettlement));
        outOrderPayment.setPsnNo(setlinfo.getPsn_no());//人员编号
        outOrderPayment.setMdtrtId(setlinfo.getMdtrt_id());//就诊ID
        outOrderPayment.setSetlId(setlinfo.getSetl_id());// 医疗保障结算ID
        outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(setlinfo.getSetl_time()));//结算时间
        outOrderPayment.setPayCost(setlinfo.getAcct_pay()); //个人账户支付
        outOrderPayment.setPubCost(setlinfo.getFund_pay_sumamt()); //基金支付
        outOrderPayment.setOwnCost(setlinfo.getPsn_cash_pay()); //患者自费
        outOrderPayment.setPaymentTransactionNo(setlinfo.getSetl_id());
        outOrderPayment.setCheckerId(new Integer(onlineHsPayDto.getOpter()));
        outOrderPayment.setCheckerName(onlineHsPayDto.getOpter_name());
        outOrderPayment.setInsuplcAdmdvs(paymentResponse.getInsuplcAdmdvs());//参保地医保
        outOrderPayment.setInsutype(paymentResponse.getSetlinfo().getInsutype());
        outOrderPaymentMapper.updateById(outOrderPayment);
        pushEtube(outOrderPayment);
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no", outpatientsettlementRequest.getChrg_bchno());
        //更新订单信息
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();
        String transactionNo = UUIDUtils.getTransactionNo();
        for (OutOrder order : outOrderList) {
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            order.setActualPayment(order.getTotalAmount());
            int num = outOrderMapper.updateById(order);
            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setId(null);
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());//订单编号
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());//状态
            outOrderPaymentRecord.setAmount(order.getAmount()); //订单价格
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(outOrderPaymentRecord.getTotalAmount()); //实际支付
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_COMPLETED.getValue());//支付状态
            outOrderPaymentRecord.setQuantity(1);//支付数量
            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT.getValue());//操作类型1支付2退款
            outOrderPaymentRecord.setTransactionNumber(transactionNo); //交易编号
            outOrderPaymentRecord.setCheckerName(onlineHsPayDto.getOpter_name());
            outOrderPaymentRecord.setCheckerId(new Integer(onlineHsPayDto.getOpter()));
            outOrderPaymentRecord.setCreateTime(null);

            outOrderPaymentRecordMapper.insert(outOrderPaymentRecord);
            //插入后未回填主键时，按条件查回记录ID
            if (outOrderPaymentRecord.getId() == null) {
                List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper
                        .selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery()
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
        }


        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        BeanUtils.copyProperties(paymentResponse.getSetlinfo(), hsSettlementInfoEntity);

        hsSettlementInfoEntity.setSetldetail(JSONObject.toJSONString(onlineHsPayDto.getSetldetail()));
        hsSettlementInfoEntity.setTenantId(onlineHsPayDto.getTenantId());
        hsSettlementInfoEntity.setSettlmentStatus("1");
        hsSettlementInfoEntity.setInsuplc_admdvs(paymentResponse.getInsuplcAdmdvs());
        hsSettlementInfoEntity.setDise_codg(paymentResponse.getDiseCodg());
        hsSettlementInfoEntity.setDise_name(paymentResponse.getDiseName());
        log.info("插入医保结算信息，{}", JSONObject.toJSONString(hsSettlementInfoEntity));
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());

        if (jsonArray != null && !jsonArray.isEmpty()) {
            List<OutHsSettlementInfoDetaiEntity> detailList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OutHsSettlementInfoDetaiEntity detail = new OutHsSettlementInfoDetaiEntity();
                detail.setTenantId(hsSettlementInfoEntity.getTenantId());
                detail.setSetlId(hsSettlementInfoEntity.getSetl_id());
                detail.setFundPayType(jsonObject.getString("fund_pay_type"));
                if(!StrUtil.isBlank(detail.getFundPayType())){
                    SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                    sysDictValueDTO.setType("fund_pay_type");
                    sysDictValueDTO.setValue(detail.getFundPayType());
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO
                            ,hsSettlementInfoEntity.getTenantId()+"");
                    List<SysDictValueVo> data = pageResponseData.getData().getRecords();
                    detail.setFundPayTypeName(data!=null&&!data.isEmpty() ? data.get(0).getLabel() :"");
                }
                detail.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                detail.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                detail.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                detailList.add(detail);
            }
            outHsSettlementInfoDetailMapper.insertList(detailList);
        }
        //根据订单取出需发药的处方号，逐个发药
        List<String> strings = outOrderMapper.dispenseMedicineByOrder(outOrderList);
        for (String string : strings) {
            OutPrescriptionDto dto = new OutPrescriptionDto();
            dto.setPrescriptionNo(string);
            //优先取当前登录信息，取不到时使用入参中的操作员
            Integer tenant = commonRequest.getTenant();
            Integer userId = commonRequest.getUserId();
            String userName = commonRequest.getUserName();
            if (tenant == null) {
                tenant = onlineHsPayDto.getTenantId();
            }
            if (userId == null) {
                userId = Integer.valueOf(onlineHsPayDto.getOpter());
            }
            if (StringUtils.isBlank(userName)) {
                userName = onlineHsPayDto.getOpter_name();
            }
            dto.setTenantId(tenant);
            dto.setOperatorId(userId);
            dto.setOperatorName(userName);
            outPrescriptionService.dispenseMedicine(dto);
        }

        try {
            //数据字典转换
            outOrderPayment.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrderPayment.getPaymentStatus()).getDesc());//支付状态
            outOrderPayment.setPaymentMethodName(PaymentMethodEnum.getValueEnum(outOrderPayment.getPaymentMethod()).getDesc());//支付方式
            outOrderPayment.setSettlementMethodName(SettlementMethodEnum.getValueEnum(outOrderPayment.getSettlementMethod()).getDesc());//结算方式
            //1.线上 2.线下
            String source = outOrderPayment.getSource()!=null?outOrderPayment.getSource():"";
            switch (source){
                case "1":
                    outOrderPayment.setSource("线上");
                    break;
                case "2":
                    outOrderPayment.setSource("线下");
                    break;
            }
            //状态
            Integer status = outOrderPayment.getStatus();
            switch (status){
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
                //订单来源 1.线上 2.线下
                String source1 = outOrder.getSource()!=null?outOrder.getSource():"";
                switch (source1){
                    case "1":
                        outOrder.setSource("线上");
                        break;
                    case "2":
                        outOrder.setSource("线下");
                        break;
                }
                //订单状态
                Integer status1 = outOrder.getStatus();
                switch (status1){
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
                outOrder.setPaymentStatusStr(PaymentStatusEnum.getValueEnum(outOrder.getPaymentStatus()).getDesc());//支付状态
                //配送状态
                outOrder.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(outOrder.getDeliveryStatus()!=null?outOrder.getDeliveryStatus():0).getDesc());
            }
            for (OutOrderPaymentRecord record : outOrderPaymentRecords) {
                Integer status1 = record.getStatus();
                switch (status1){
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
                //配送状态
                if(record.getDeliveryStatus()!=null){
                    record.setDeliveryStatusName(DeliveryStatusEnum.getValueEnum(record.getDeliveryStatus()).getDesc());
                }
                //医保类型
                if(record.getMedicalInsuranceType()!=null){
                    record.setMedicalInsuranceTypeName(MedicalInsuranceTypeEnum.getEnum(record.getMedicalInsuranceType()).getDesc());
                }
                //结算方式
                record.setSettlementMethodName(SettlementMethodEnum.getValueEnum(record.getSettlementMethod()).getDesc());

                Integer paymentType = record.getPaymentType();
                switch (paymentType){
                    case 1:
                        record.setPaymentTypeName("在线支付");
                        break;
                    case 2:
                        record.setPaymentTypeName("线下支付");
                        break;
                }


                //操作类型：1：支付 2：退款
                Integer operationType = record.getOperationType();
                switch (operationType){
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
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper
                            .selectList(Wrappers.<OutOrderPayment>lambdaQuery().eq(OutOrderPayment::getPayOrderNo, payOrderNo));

                    if (outOrderPayments.size() > 0) {
                        outOrderPayment.setId(outOrderPayments.get(0).getId());
                    }
                }
            }
            entity.setMsg("OutPayServiceImpl.onLineHsPay-" + outOrderPayment.getId());
            entity.setId(outOrderPayment.getPatientId());
            outOrderPayment.setOrderList(outOrderList);
            outOrderPayment.setPaymentRecordList(outOrderPaymentRecords);
            orderPaymentList.add(outOrderPayment);
            entity.setPaymentList(orderPaymentList);
            patientList.add(entity);
            String key = UUIDUtils.getRandom(15, true);
            String msg = JSONObject.toJSONString(patientList);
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
        return ResponseData.success(transactionNo);
    }

}
