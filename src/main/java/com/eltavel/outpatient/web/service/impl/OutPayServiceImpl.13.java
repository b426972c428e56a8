package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.order.HsPreparePayDto;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.service.OutPayService;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 支付信息接口实现
 */
@Service
public class OutPayServiceImpl implements OutPayService {

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;


    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);


    @Override
    public ResponseData<?> wisHsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        String outpatientNo = hsPreparePayDto.getOutpatientNo();
        LambdaQueryWrapper<OutOrder> outOrderLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outOrderLambdaQueryWrapper
                .eq(OutOrder::getOrderNo, outpatientNo)
                .eq(OutOrder::getPaymentStatus, 10)
                .eq(OutOrder::getStatus, 1)
                .last("limit 1");
        OutOrder outOrder = outOrderMapper.selectOne(outOrderLambdaQueryWrapper);
        if (Objects.isNull(outOrder)){
            throw new RunDisplayException("未查询到待缴费订单！");
        }
        LambdaQueryWrapper<OutPrescription> outPrescriptionLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outPrescriptionLambdaQueryWrapper
                .eq(OutPrescription::getPrescriptionNo, outOrder.getPrescriptionNo())
                .eq(OutPrescription::getPrescriptionStatus, 1)
                .last("limit 1");
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(outPrescriptionLambdaQueryWrapper);
        hsPreparePayDto.setMedType("11");
        if (Objects.isNull(outPrescription) || Objects.isNull(outPrescription.getDiagCode()) || Objects.isNull(outPrescription.getDiagName())
                || "".equals(outPrescription.getDiagCode()) || "".equals(outPrescription.getDiagName())
                || "1".equals(outPrescription.getDiagCode())
        ) {
        } else {
            hsPreparePayDto.setMedType("14");
            hsPreparePayDto.setDiseCodg(outPrescription.getDiagCode());
            hsPreparePayDto.setDiseName(outPrescription.getDiagName());
        }
        hsPreparePayDto.setOutpatientNo(outOrder.getOutpatientNo());
        return hsPreparePayment(hsPreparePayDto);
    }

    @Override
    public ResponseData<?> ihosHsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        QueryWrapper<OutPrescription> outPrescriptionQueryWrapper = new QueryWrapper<>();
        outPrescriptionQueryWrapper.eq("prescription_no",hsPreparePayDto.getPrescriptionNo());
        outPrescriptionQueryWrapper.last("limit 1");
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(outPrescriptionQueryWrapper);
        QueryWrapper<OutPrescription> mainQueryWrapper = new QueryWrapper<>();
        mainQueryWrapper.eq("main_id",outPrescription.getMainId());
        List<OutPrescription> outPrescriptions = outPrescriptionMapper.selectList(mainQueryWrapper);
        List<String> prescriptionNoList = outPrescriptions.stream().map(OutPrescription::getPrescriptionNo).collect(Collectors.toList());
        if(!Objects.isNull(outPrescription.getDiagCode())){
            hsPreparePayDto.setMedType("14");

            hsPreparePayDto.setDiseName(outPrescription.getDiagName());
            hsPreparePayDto.setDiseCodg(outPrescription.getDiagCode());
        }
        QueryWrapper<OutOrder> queryWrapperOrder = new QueryWrapper<>();
        queryWrapperOrder.in("prescription_no",prescriptionNoList)
                .eq("status",OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_PENDING.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapperOrder);
        List<String> orderNoList = outOrderList.stream().map(OutOrder::getOrderNo).collect(Collectors.toList());
        hsPreparePayDto.setOrderNoList(orderNoList);
        hsPreparePayDto.setOutpatientNo(outOrderList.get(0).getOutpatientNo());
        return hsPreparePayment(hsPreparePayDto);
    }

    private static OutOrderPayment getOutOrderPaymentRecord(AdmissionEntity admissionEntity, FeeBillCreationDto parameter, List<OutOrder> outOrderList) {
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        String payOrderNo = UUIDUtils.getPayOrderNo();
        log.info("订单创建-->>生成的支付单号:{}", payOrderNo);

        // 创建并初始化订单
        OutOrderPayment outOrderPayment = new OutOrderPayment();
        outOrderPayment.setPatientId(admissionEntity.getPatientId());
        outOrderPayment.setPatientName(admissionEntity.getPatientName());
        outOrderPayment.setTenantId(parameter.getTenantId());
        outOrderPayment.setPayOrderNo(payOrderNo);
        outOrderPayment.setOutpatientNo(parameter.getOutpatientNo());
        outOrderPayment.setPayOrderName(parameter.getPayOrderName() + "订单");
        outOrderPayment.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
        outOrderPayment.setPaymentExpirationTime(DateUtil.offset(new Date(), DateField.MINUTE, 30));
        outOrderPayment.setAmount(amount);
        outOrderPayment.setActualPreferentialPayment(new BigDecimal("0"));
        outOrderPayment.setTotalAmount(totalAmount.subtract(outOrderPayment.getActualPreferentialPayment()));
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_PENDING.getValue());
        outOrderPayment.setSettlementMethod(parameter.getSettlementMethod());
        outOrderPayment.setRemark(parameter.getRemark());
        outOrderPayment.setSource(parameter.getSource());

        return outOrderPayment;
    }

    public void pushEtube(OutOrderPayment outOrderPayment){
        return ;
    }
}
