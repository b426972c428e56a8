package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.dto.pay.ICBCOrderEntity;
import com.eltavel.outpatient.api.dto.pay.IcbcRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.enums.DeliveryStatusEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentTypeEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.api.vo.pay.FeeBillCreationVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.factroy.PayFactory;
import com.eltavel.outpatient.web.feign.SdkServiceFeign;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.RabbitMqUtils;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.eltavel.outpatient.web.service.PayService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class OutPayServiceImpl implements OutPayService {

    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private SdkServiceFeign sdkServiceFeign;
    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);


    /**
     * 工行退全款
     * @param param
     * @return
     */
    @Override
    public PayVo payFullRefundByICBC(IcbcRefundDto param){
        if (param.getRefundFee()==null||param.getRefundFee().compareTo(0)<=0){
            ExceptionUtils.createException(log,true,"500","订单支付金额不可小于0！");
        }
        //同一订单退款时，缓存存在退款标志，防止同时提交退款
        boolean key= redisUtil.hasKey("outpatient-service:pay:order:Refund"+param.getOriOrderNo());
        if (key){
            ExceptionUtils.createException(log,true,"500","退费中！请勿重复提交!");
        }
        //设置退款标志
        redisUtil.set("outpatient-service:pay:order:Refund"+param.getOriOrderNo(),param.getOriOrderNo(),30L);
        //查询已支付的收费项目
        LambdaQueryWrapper<OutOrder> outOrderQuery = new LambdaQueryWrapper<>();
        outOrderQuery.eq(OutOrder::getStatus,OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderQuery.eq(OutOrder::getPayOrderNo,param.getOriOrderNo());
        outOrderQuery.eq(OutOrder::getPaymentStatus,PaymentStatusEnum.PAYMENT_COMPLETED.getValue());//查询已支付完成的项目
        outOrderQuery.eq(OutOrder::getTenantId,param.getTenantId());
        List<OutOrder> outOrderList = outOrderMapper.selectList(outOrderQuery);
        if(CollectionUtils.isEmpty(outOrderList)){
            ExceptionUtils.createException(log,true,"500","未找到收费项目！请重试!");
        }
        //查询支付单
        LambdaQueryWrapper<OutOrderPayment> outOrderPaymentQuery = new LambdaQueryWrapper<>();
        outOrderPaymentQuery.eq(OutOrderPayment::getStatus,PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPaymentQuery.eq(OutOrderPayment::getPayOrderNo,param.getOriOrderNo());
        outOrderPaymentQuery.eq(OutOrderPayment::getTenantId,param.getTenantId());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(outOrderPaymentQuery);
        if (outOrderPayment==null){
            ExceptionUtils.createException(log,true,"500","支付订单不存在！");
        }
        ResponseData<List<OutOrder>> responseData = checkOrderList(outOrderList);
        if (!responseData.isSuccess()){
            ExceptionUtils.createException(log,true,"500",responseData.getMsg());
        }
        Integer amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add).multiply(new BigDecimal(100)).intValue();
        Integer actualPayment = outOrderList.stream().map(OutOrder::getActualPayment).reduce(BigDecimal.ZERO, BigDecimal::add).multiply(new BigDecimal(100)).intValue();
        Integer actualAmt = outOrderPayment.getActualPayment().multiply(new BigDecimal(100)).intValue();
        if(actualPayment.compareTo(param.getRefundFee())!=0){
            ExceptionUtils.createException(log,true,"500","实付金额与应退金额不一致！");
        }
        if(amount.compareTo(param.getRefundFee())!=0){
            ExceptionUtils.createException(log,true,"500","订单总金额与退款金额不一致！");
        }
        if (actualAmt.compareTo(param.getRefundFee())<0){
            ExceptionUtils.createException(log,true,"500","退款金额不能大于总支付金额！");
        }
        List<OutOrder> drugOrderList = responseData.getData();
        if (!CollectionUtils.isEmpty(drugOrderList)){
            //涉及药品时退药并恢复库存
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(param.getTenantId(),drugOrderList,param.getUserName(),param.getUserId());
            if (!drugResponseData.isSuccess()){
                ExceptionUtils.createException(log,true,"500",drugResponseData.getMsg());
            }
        }
        //退款
        ResponseData refundRes = sdkServiceFeign.refund(param);
        if (!refundRes.isSuccess()){
            ExceptionUtils.createException(log,true,"500","订单退款失败: "+refundRes.getMsg());
        }
        ICBCOrderEntity refundResData = JSON.parseObject(JSON.toJSONString(refundRes.getData()), ICBCOrderEntity.class);
        if (!"2".equals(refundResData.getSettleStatus())){
            ExceptionUtils.createException(log,true,"500","订单退款失败");
        }
        //支付记录变动
        outOrderPayment.setRefundAmount(outOrderPayment.getActualPayment());
        outOrderPayment.setActualPayment(outOrderPayment.getActualPayment());
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        outOrderPayment.setRefundTime(new Date());
        outOrderPayment.setRefundTransactionNo(outOrderPayment.getPayOrderNo());
        outOrderPayment.setRefundCheckerId(param.getUserId());
        outOrderPayment.setRefundCheckerName(param.getUserName());
        int i = outOrderPaymentMapper.updateById(outOrderPayment);
        if (i==0){
            ExceptionUtils.createException(log,true,"500","变更支付信息失败");
        }
        //退款流水
        String transactionNo = UUIDUtils.getTransactionNo();
        List<OutOrderPaymentRecord> outOrderPaymentRecords =new ArrayList<>();
        for (OutOrder order : outOrderList) {
                order.setRefundAmount(outOrderPayment.getActualPayment());
                order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
                if (order.getDeliveryStatus().equals(DeliveryStatusEnum.DELIVERY_SHIPPED.getValue())){
                    order.setDeliveryStatus(DeliveryStatusEnum.DELIVERY_REQUIRED.getValue());
                }
                int num = outOrderMapper.updateById(order);
                if (num==0){
                    throw new RunDisplayException("变更订单信息失败");
                }
                OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
                BeanUtils.copyProperties(outOrderPayment,outOrderPaymentRecord);
                outOrderPaymentRecord.setPaymentTime(new Date());
                outOrderPaymentRecord.setOrderNo(order.getOrderNo());
                outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
                outOrderPaymentRecord.setAmount(order.getAmount().negate());//负数
                outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
                outOrderPaymentRecord.setTotalAmount(order.getAmount());
                outOrderPaymentRecord.setActualPayment(outOrderPayment.getActualPayment().negate());
                outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
                outOrderPaymentRecord.setQuantity(-1);//退款流水
                outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
                outOrderPaymentRecord.setTransactionNumber(transactionNo);
                outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        //保存流水表
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        redisUtil.del("outpatient-service:pay:order:Refund"+param.getOriOrderNo());
        PayVo payVo = new PayVo();
        BeanUtils.copyProperties(outOrderPayment,payVo);
        payVo.setName(outOrderPayment.getPatientName());
        payVo.setTransactionNumber(transactionNo);
        payVo.setOperationType(OperationTypeEnum.PAYMENT.getValue());
        return payVo;
    }
    /**
     * 订单收费
     * @param parameter
     * @return
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_COMMITTED)
    @Override
    public ResponseData<FeeBillCreationVo> orderCharge(FeeBillCreationDto parameter) {
        boolean key= redisUtil.hasKey("outpatient-service:pay:order:"+parameter.getOutpatientNo());
        if (key){
            return ResponseData.error("请勿重复收费!请刷新重试！");
        }
        redisUtil.set("outpatient-service:pay:order:"+parameter.getOutpatientNo(),parameter.getOutpatientNo(),30L);
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("order_no",parameter.getOrderNoList()).eq("status",OutpatientDataStatusEnum.NORMAL.getValue()).eq("payment_status",PaymentStatusEnum.PAYMENT_PENDING.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapper);
        if (CollectionUtils.isEmpty(outOrderList) || outOrderList.size() != parameter.getOrderNoList().size()){
            return ResponseData.error("订单待支付数量不符！请刷新重试!");
        }
        //校验  线上线下
        ResponseData  responseData = checkOnLineOFFLineList(outOrderList,parameter.getOperatorSource());
        if (!responseData.isSuccess()){
            return responseData;
        }
        //2.计算费用
        QueryWrapper<AdmissionEntity> queryWrapperAdmission = new QueryWrapper<>();
        queryWrapperAdmission.eq("outpatient_no", parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryWrapperAdmission);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            return ResponseData.error("挂号信息查询失败！");
        }
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (amount.compareTo(parameter.getAmount()) == 0 && totalAmount.compareTo(parameter.getTotalAmount()) == 0) {
            if (parameter.getPendingAmount()!=null&&totalAmount.compareTo(parameter.getPendingAmount()) != 0){
                return ResponseData.error("挂账金额不匹配！");
            }
            //查询是否已经创建过支付订单，有的话置为作废
            List<String> paymentNos = outOrderList.stream().filter(s-> StringUtils.isNotEmpty(s.getPayOrderNo())).map(OutOrder::getPayOrderNo).distinct().collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(paymentNos)) {
                QueryWrapper<OutOrderPayment> queryWrapper1 = new QueryWrapper<>();
                queryWrapper1.in("pay_order_no",paymentNos);
                queryWrapper1.eq("status",OutpatientDataStatusEnum.NORMAL.getValue());
                List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(queryWrapper1);
                if (!CollectionUtils.isEmpty(outOrderPayments)) {
                    List<Integer> payIds = outOrderPayments.stream().map(x -> x.getId()).distinct().collect(Collectors.toList());
                    //将支付记录置为作废
                    outOrderPaymentMapper.updateStatusByIds(payIds, PaymentRecordsStatusEnum.STATUS_VOID.getValue());
                }
            }
            //3.支付记录暂存表
            OutOrderPayment outOrderPayment = getOutOrderPaymentRecord(admissionEntity, parameter, outOrderList);
            if (SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getValue().equals(parameter.getSettlementMethod())){//挂账
                if(StringUtils.isEmpty(parameter.getProjectNo())){
                    return ResponseData.error(SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getDesc()+"-项目编号不能为空");
                }
                outOrderPayment.setPaymentMethod(PaymentMethodEnum.PAY_PENDINGACCOUNT.getValue());
                outOrderPayment.setPaymentType(PaymentTypeEnum.ONLINE_PAYMENT.getValue());
            }
            int size = outOrderPaymentMapper.insert(outOrderPayment);
            if (size != 1) {
                log.error("支付订单创建失败");
                throw new RunDisplayException("支付订单创建失败！");
            }
            pushEtube(outOrderPayment);
            //5.将支付单号更新到订单
            for (OutOrder order : outOrderList) {
                order.setPayOrderNo(outOrderPayment.getPayOrderNo());
                int num = outOrderMapper.updateById(order);
                if (num != 1) {
                    log.error("订单变更失败");
                    throw new RunDisplayException("支付订单创建失败！");
                }
            }
            //6.将订单添加到 延时超时并且未支付的队列中
            RabbitMqUtils.sendOrderTimeoutAndUnpaid(rabbitTemplate, outOrderPayment.getPayOrderNo());
            //7.做支付处理
            redisUtil.del("outpatient-service:pay:order:"+parameter.getOutpatientNo());
            FeeBillCreationVo feeBillCreationVo = new FeeBillCreationVo();
            feeBillCreationVo.setPayOrderNo(outOrderPayment.getPayOrderNo());
            if (SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getValue().equals(parameter.getSettlementMethod())) {
                PaymentMethodEnum paymentMethodEnum = PaymentMethodEnum.getEnum(outOrderPayment.getPaymentMethod());
                if(paymentMethodEnum==null){
                    return ResponseData.error(paymentMethodEnum.getDesc()+"-没有当前支付方式！");
                }
                PayService paymentService = PayFactory.getPaymentService(outOrderPayment.getPaymentMethod());
                if (paymentService == null){
                    return ResponseData.error(paymentMethodEnum.getDesc()+"-当前支付方式暂不可用！");
                }
                PayDto payDto = new PayDto();
                payDto.setOperatorId(parameter.getOperatorId());
                payDto.setOperatorName(parameter.getOperatorName());
                payDto.setTenantId(parameter.getTenantId());
                payDto.setAmount(amount);
                payDto.setProjectNo(parameter.getProjectNo());
                payDto.setTotalAmount(totalAmount);
                payDto.setPendingAmount(parameter.getPendingAmount());
                payDto.setPaymentType(PaymentTypeEnum.ONLINE_PAYMENT.getValue());
                payDto.setPaymentMethod(paymentMethodEnum.getValue());
                payDto.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
                payDto.setPatientSex(Integer.valueOf(admissionEntity.getPatientSex()));
                payDto.setPatientCardNo(admissionEntity.getPatientCardNo());
                payDto.setPhone(admissionEntity.getPhone());
                ResponseData<PayVo> payVoResponseData = paymentService.firstPayment(payDto, paymentMethodEnum,outOrderPayment,outOrderList);
                if (!payVoResponseData.isSuccess()) {
                    throw new RunDisplayException(payVoResponseData.getMsg());
                }
                feeBillCreationVo.setTransactionNumber(payVoResponseData.getData().getTransactionNumber());
            }
            return ResponseData.success(feeBillCreationVo);
        }
        return ResponseData.error("支付金额不匹配！");
    }

}
