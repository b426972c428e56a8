package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.netHospital.PatientInfoDto;
import com.eltavel.outpatient.api.dto.prescription.CheckObtainDrugDto;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.QueryWesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicineDrugsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
* <p>
* 处方记录 服务实现类
* </p>
*
*/
@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutOrderService outOrderService;
    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Override
    public ResponseData<QueryWesternMedicinePrescriptionsVo> queryPrescriptions(
        OutpatientInfomationDto outpatientInfomationDto) {

        QueryWesternMedicinePrescriptionsVo query = new QueryWesternMedicinePrescriptionsVo();
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper
            .queryWesternMedicinePrescriptions(outpatientInfomationDto.getTenantId(), outpatientInfomationDto.getOutpatientNo(),
                outpatientInfomationDto.getPrescriptionType(), null, null, null, null, null, null);
        if (CollectionUtils.isEmpty(prescriptionsVos)) {
            return ResponseData.success(query);
        }

        List<String> prescriptionNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getPrescriptionNo)
            .collect(Collectors.toList());
        List<String> orderType = new ArrayList<>();
        orderType.add(OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue());
        List<OutOrder> orderListByPrescriptionNos = this.outOrderService.getOrderListByPrescriptionNos(orderType, prescriptionNos);
        Map<String, OutOrder> orderListByPrescription = orderListByPrescriptionNos.stream()
            .collect(Collectors.toMap(OutOrder::getPrescriptionNo, Function.identity()));

        for (WesternMedicinePrescriptionsVo prescriptions : prescriptionsVos) {
            OutOrder order = orderListByPrescription.get(prescriptions.getPrescriptionNo());
            if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescriptions.getPrescriptionClassifyType())
                && Objects.isNull(order)) {
                return ResponseData.error("处方订单查询异常！");
            }
            prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
            prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
            prescriptions.setMedicationTaboo(null);
            prescriptions.setMedicationTabooCode(null);
            prescriptions.setPaymentStatus(Objects.nonNull(order) ? order.getPaymentStatus() : null);
            prescriptions.setDeliveryStatus(Objects.nonNull(order) ? order.getDeliveryStatus() : null);
        }

        if (!CollectionUtils.isEmpty(outpatientInfomationDto.getDeliveryStatus())) {
            List<WesternMedicinePrescriptionsVo> collect = prescriptionsVos
                .stream().filter(prescriptions -> outpatientInfomationDto
                    .getDeliveryStatus().contains(prescriptions.getDeliveryStatus())).collect(Collectors.toList());
            prescriptionsVos = collect;
        }

        for (WesternMedicinePrescriptionsVo vo : prescriptionsVos) {
            if (vo.getPaymentStatus() == null && vo.getDeliveryStatus() == null) {
                vo.setTotalPrescriptionAmount(BigDecimal.ZERO);
                vo.setTotalDrugsAmount(BigDecimal.ZERO);
                for (WesternMedicineDrugsVo drugsVo : vo.getDrugList()) {
                    drugsVo.setTotalDrugAmount(BigDecimal.ZERO);
                    drugsVo.setDrugPriceAmount(BigDecimal.ZERO);
                }
            }

        }

        BigDecimal totalPrescription = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalPrescriptionAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDrugs = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalDrugsAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDecoction = prescriptionsVos
            .stream()
            .map(WesternMedicinePrescriptionsVo::getTotalDecoctionAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        query.setTotalPrescriptionAmount(totalPrescription);
        query.setTotalDrugsAmount(totalDrugs);
        query.setTotalDecoctionAmount(totalDecoction);
        query.setPrescriptionList(prescriptionsVos);
        return ResponseData.success(query);
    }

    @Override
    public ResponseData<QueryPrescriptionsVo> queryPrescriptionsByPatientId(PatientInfoDto patientInfoDto) {
        QueryWesternMedicinePrescriptionsVo query = new QueryWesternMedicinePrescriptionsVo();
        List<WesternMedicinePrescriptionsVo> prescriptionsVos = outPrescriptionMapper
            .queryWisWesternMedicinePrescriptions(patientInfoDto.getTenantId(), patientInfoDto.getPatientId(), null, null, null);
        if (CollectionUtils.isEmpty(prescriptionsVos)) {
            return ResponseData.success(query);
        }

        List<String> prescriptionNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getPrescriptionNo)
            .collect(Collectors.toList());
        List<String> orderType = new ArrayList<>();
        orderType.add(OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue());
        orderType.add(OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue());
        List<OutOrder> orderListByPrescriptionNos = this.outOrderService.getOrderListByPrescriptionNos(orderType, prescriptionNos);
        Map<String, OutOrder> orderListByPrescription = orderListByPrescriptionNos.stream()
            .collect(Collectors.toMap(OutOrder::getPrescriptionNo, Function.identity()));

        for (WesternMedicinePrescriptionsVo prescriptions : prescriptionsVos) {
            OutOrder order = orderListByPrescription.get(prescriptions.getPrescriptionNo());
            if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescriptions.getPrescriptionClassifyType())
                && Objects.isNull(order)) {
                return ResponseData.error("处方订单查询异常！");
            }
            prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
            prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
            prescriptions.setMedicationTaboo(null);
            prescriptions.setMedicationTabooCode(null);
            prescriptions.setPaymentStatus(Objects.nonNull(order) ? order.getPaymentStatus() : null);
            prescriptions.setDeliveryStatus(Objects.nonNull(order) ? order.getDeliveryStatus() : null);
        }

        if (!CollectionUtils.isEmpty(patientInfoDto.getDeliveryStatus())) {
            List<WesternMedicinePrescriptionsVo> collect = prescriptionsVos
                .stream().filter(prescriptions -> patientInfoDto
                    .getDeliveryStatus().contains(prescriptions.getDeliveryStatus())).collect(Collectors.toList());
            prescriptionsVos = collect;
        }

        for (WesternMedicinePrescriptionsVo vo : prescriptionsVos) {
            if (vo.getPaymentStatus() == null && vo.getDeliveryStatus() == null) {
                vo.setTotalPrescriptionAmount(BigDecimal.ZERO);
                vo.setTotalDrugsAmount(BigDecimal.ZERO);
                for (WesternMedicineDrugsVo drugsVo : vo.getDrugList()) {
                    drugsVo.setTotalDrugAmount(BigDecimal.ZERO);
                    drugsVo.setDrugPriceAmount(BigDecimal.ZERO);
                }
            }

        }

        BigDecimal totalPrescription = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalPrescriptionAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDrugs = prescriptionsVos
            .stream()
            .filter(Objects::nonNull)
            .filter(vo -> vo.getPaymentStatus() != null && vo.getDeliveryStatus() != null)
            .filter(vo -> vo.getPaymentStatus() != 30 && vo.getDeliveryStatus() != 30)
            .map(WesternMedicinePrescriptionsVo::getTotalDrugsAmount)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDecoction = prescriptionsVos
            .stream()
            .map(WesternMedicinePrescriptionsVo::getTotalDecoctionAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        query.setTotalPrescriptionAmount(totalPrescription);
        query.setTotalDrugsAmount(totalDrugs);
        query.setTotalDecoctionAmount(totalDecoction);
        query.setPrescriptionList(prescriptionsVos);
        return ResponseData.success(query);
    }

    @Override
    public ResponseData checkObtainDrug(CheckObtainDrugDto param) {
        LambdaQueryWrapper<OutPrescription> outPrescriptionLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outPrescriptionLambdaQueryWrapper.eq(OutPrescription::getPatientId, param.getPatientId());
        List<Integer> statusList = Arrays.asList(1,99);
        outPrescriptionLambdaQueryWrapper.in(OutPrescription::getPrescriptionStatus,statusList);
        List<OutPrescription> outPrescriptions = outPrescriptionMapper.selectList(outPrescriptionLambdaQueryWrapper);
        if (outPrescriptions.isEmpty()) {
            return ResponseData.success();
        }
        List<String> prescNoList = outPrescriptions.stream().map(OutPrescription::getPrescriptionNo).collect(Collectors.toList());
        LambdaQueryWrapper<OutOrder> outOrderLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outOrderLambdaQueryWrapper.in(OutOrder::getPrescriptionNo,prescNoList);
        outOrderLambdaQueryWrapper.eq(OutOrder::getStatus,1);
        outOrderLambdaQueryWrapper.eq(OutOrder::getPaymentStatus,20);
        List<OutOrder> outOrders = outOrderMapper.selectList(outOrderLambdaQueryWrapper);
        if (outOrders.isEmpty()) {
            return ResponseData.success();
        }
        List<String> orderPrescNoList = outOrders.stream().map(OutOrder::getPrescriptionNo).collect(Collectors.toList());
        LambdaQueryWrapper<OutPrescriptionDrug> outPrescriptionDrugLambdaQueryWrapper = new LambdaQueryWrapper<>();
        outPrescriptionDrugLambdaQueryWrapper.in(OutPrescriptionDrug::getPrescriptionNo, orderPrescNoList);
        outPrescriptionDrugLambdaQueryWrapper.eq(OutPrescriptionDrug::getStatus, 1);
        List<OutPrescriptionDrug> outPrescriptionDrugList = outPrescriptionDrugMapper.selectList(outPrescriptionDrugLambdaQueryWrapper);
        List<String> drugIdList = Arrays.asList(String.valueOf(param.getDrugId()));
        ResponseData sysDrugEntityResponseData = sysServiceFeign.sysDrugInternalCodes(drugIdList,param.getTenantId());
        if(!Objects.isNull(sysDrugEntityResponseData) && sysDrugEntityResponseData.isSuccess()){
            //获取药品名称和医保药品编码
            List<SysDrugEntity> sysDrugEntityList = JSON.parseArray(JSON.toJSONString(sysDrugEntityResponseData.getData()),SysDrugEntity.class);
            if (sysDrugEntityList.isEmpty()) {
                return ResponseData.error("查询药品信息失败！");
            }
            SysDrugEntity sysDrug = sysDrugEntityList.get(0);
            for (OutPrescriptionDrug outPrescriptionDrug : outPrescriptionDrugList) {
                //同一药品的用药截止日期距今仍有10天及以上时禁止重复购药
                if(sysDrug.getMedicalInsuranceName().equals(outPrescriptionDrug.getMedicalInsuranceName()) || sysDrug.getMedicalInsuranceCode().equals(outPrescriptionDrug.getMedicalInsuranceCode())){
                    Date useEndDay = DateUtils.addDays(outPrescriptionDrug.getUpdateTime(),outPrescriptionDrug.getMedicationDays());
                    LocalDate localDate1 = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    LocalDate localDate2 = useEndDay.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    long daysBetween = ChronoUnit.DAYS.between(localDate1, localDate2);
                    if(daysBetween >= 10){
                        return ResponseData.error("患者在"+DateUtils.dateToSimpleString(outPrescriptionDrug.getUpdateTime())+"购买了"+sysDrug.getDrugsName()+",用药天数" + outPrescriptionDrug.getMedicationDays()+",请勿重复购药");
                    }
                }
            }
            return ResponseData.success();
        }
        return ResponseData.error("查询药品信息失败！");
    }
}
