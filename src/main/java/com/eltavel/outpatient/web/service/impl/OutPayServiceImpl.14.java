package com.eltavel.outpatient.web.service.impl;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.order.HsPreparePayDto;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.enums.OrderSettleTypeEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.hsModel.BaseinfoEntity;
import com.eltavel.outpatient.api.hsModel.request.MoveMdtrtinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.MoveUploadInfoDiseinfoListRequest;
import com.eltavel.outpatient.api.hsModel.request.MoveUploadInfoFeedetailListRequest;
import com.eltavel.outpatient.api.hsModel.request.PatientInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegMovePayInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegistrationRequest;
import com.eltavel.outpatient.api.hsModel.respones.HsBaseResponse;
import com.eltavel.outpatient.api.hsModel.respones.HsPatientInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.Insuinfo;
import com.eltavel.outpatient.api.hsModel.respones.MoveCreateOrderResponse;
import com.eltavel.outpatient.api.model.OutIcdItem;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.outpatienType.OutpatientTypeEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.RandomCodeUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.pay.FeeBillCreationVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutIcdItemMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.data.repository.OutpatientTypeMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutPayService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OutPayServiceImpl implements OutPayService {
    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;
    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutpatientTypeMapper outpatientTypeMapper;
    @Autowired
    private OutIcdItemMapper outIcdItemMapper;
    @Autowired
    private HsServiceFeign hsServiceFeign;
    @Autowired
    private SysServiceFeign sysServiceFeign;
    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<?> moveHsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        hsPreparePayDto.setTenantId(1);
        log.info("线上医保预结算入参hsPreparePayDto:{}", JSON.toJSONString(hsPreparePayDto));
        log.info("医保预结算人员编号{},medType：{},当前备案病种：{}", hsPreparePayDto.getPayOrderNo(), hsPreparePayDto.getMedType(), hsPreparePayDto.getDiseName());
        if("14".equals(hsPreparePayDto.getMedType())&&StrUtil.isBlank(hsPreparePayDto.getDiseCodg())){
            return ResponseData.error("预结算失败，慢病结算备案病种不可为空！");
        }

        QueryWrapper<OutOrder> queryWrapperOrder = new QueryWrapper<>();
        queryWrapperOrder.in("order_no", hsPreparePayDto.getOrderNoList());
        queryWrapperOrder.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapperOrder.eq("payment_status", PaymentStatusEnum.PAYMENT_PENDING.getValue());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapperOrder);
        List<String> uniqueRemarks = outOrderList.stream().filter(
                        item -> !OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(item.getOrderType()))
                .filter(item->!OrderSettleTypeEnum.HS_SELF.getCode().equals(item.getSettleTypeCode()))
                .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
        if (uniqueRemarks.size() > 1) {
            String aa = String.join("、", uniqueRemarks);
            return ResponseData.error("预结算失败：当前订单存在多种支付方式:" + aa + "不可一起结算！");
        }
        boolean hasCashSelfOrder = outOrderList.stream()
                .anyMatch(item -> OrderSettleTypeEnum.CASH_SELF.getCode().equals(item.getSettleTypeCode()));
        if (hasCashSelfOrder) {
            return ResponseData.error("预结算失败：当前订单存在需要现金自费的收费项目不可参与医保结算！");
        }
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

        PatientInfoRequest patientInfoRequest = new PatientInfoRequest();
        patientInfoRequest.setCertno(hsPreparePayDto.getCardNo());
        patientInfoRequest.setMdtrt_cert_no(hsPreparePayDto.getCardNo());
        patientInfoRequest.setMdtrt_cert_type("02");
        patientInfoRequest.setTenantId(hsPreparePayDto.getTenantId());
        log.info("1101获取参保信息入参:{}", JSONObject.toJSONString(patientInfoRequest));
        ResponseData<HsBaseResponse<HsPatientInfoResponse>> hsPatientInfo = hsServiceFeign.hsPatientInfo(patientInfoRequest);
        log.info("1101获取参保信息出参:{}", JSONObject.toJSONString(hsPatientInfo));
        if (Objects.isNull(hsPatientInfo) || !hsPatientInfo.isSuccess()) {
            return ResponseData.error(hsPatientInfo.getData().getErr_msg());
        }
        BaseinfoEntity baseinfo = hsPatientInfo.getData().getOutput().getBaseinfo();
        List<Insuinfo> insuinfo = hsPatientInfo.getData().getOutput().getInsuinfo();
        List<Insuinfo> insuinfos = insuinfo.stream().filter(item -> "1".equals(item.getPsn_insu_stas())).sorted(Comparator.comparing(Insuinfo::getBalc, Comparator.comparing(BigDecimal::new)).reversed()) // 从大到小排序
                .collect(Collectors.toList());
        Insuinfo insuinfo1 = insuinfos.get(0);
        log.info("选中的参保信息:{}",JSONObject.toJSONString(insuinfo1));
        hsPreparePayDto.setInsuplcAdmdvs(insuinfo1.getInsuplc_admdvs());
        hsPreparePayDto.setInsutype(insuinfo1.getInsutype());
        hsPreparePayDto.setPsnType(insuinfo1.getPsn_type());
        hsPreparePayDto.setPsnNo(baseinfo.getPsn_no());
        hsPreparePayDto.setPatientName(baseinfo.getPsn_name());
        hsPreparePayDto.setPsnCertType(baseinfo.getPsn_cert_type());
        hsPreparePayDto.setMdtrtCertType("01");
        hsPreparePayDto.setMdtrtCertNo(hsPreparePayDto.getCardNo());
        FeeBillCreationDto feeBillCreationDto = new FeeBillCreationDto();
        feeBillCreationDto.setOrderNoList(hsPreparePayDto.getOrderNoList());
        feeBillCreationDto.setOperatorId(new Integer(hsPreparePayDto.getOpter()));
        feeBillCreationDto.setOperatorName(hsPreparePayDto.getOpter_name());
        feeBillCreationDto.setTenantId(hsPreparePayDto.getTenantId());
        feeBillCreationDto.setTotalAmount(totalAmount);
        feeBillCreationDto.setAmount(amount);
        feeBillCreationDto.setOutpatientNo(hsPreparePayDto.getOutpatientNo());
        feeBillCreationDto.setPayOrderName(hsPreparePayDto.getPayOrderName());
        feeBillCreationDto.setSource("4");
        if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && "369900".equals(hsPreparePayDto.getInsuplcAdmdvs())) {
            //参保地为369900
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && hsPreparePayDto.getInsuplcAdmdvs().startsWith("36") && !hsPreparePayDto.getInsuplcAdmdvs().startsWith("3601")) {
            //参保地以36开头但不以3601开头
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN_OTHER.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && !hsPreparePayDto.getInsuplcAdmdvs().startsWith("36")) {
            //参保地不以36开头
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_OUT_PRVN_OTHER.getValue());
        } else {
            //参保地为空或以3601开头
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue());
        }

        feeBillCreationDto.setOperatorSource(hsPreparePayDto.getOperatorSource());
        ResponseData<FeeBillCreationVo> orderCharge = orderCharge(feeBillCreationDto);
        if (Objects.isNull(orderCharge) || orderCharge.isError()) {
            return orderCharge;
        }
        hsPreparePayDto.setPayOrderNo(orderCharge.getData().getPayOrderNo());
        RegMovePayInfoRequest regMovePayInfoRequest = new RegMovePayInfoRequest();
        BeanUtils.copyProperties(hsPreparePayDto, regMovePayInfoRequest);
        RegistrationRequest registrationRequest = new RegistrationRequest();
        registrationRequest.setCard_sn(hsPreparePayDto.getCardSn());
        registrationRequest.setCertno(hsPreparePayDto.getCardNo());
        registrationRequest.setPsn_cert_type(hsPreparePayDto.getPsnCertType());
        registrationRequest.setMdtrt_cert_no(hsPreparePayDto.getMdtrtCertNo());
        registrationRequest.setMdtrt_cert_type(hsPreparePayDto.getMdtrtCertType());
        registrationRequest.setIpt_otp_no(hsPreparePayDto.getOutpatientNo());
        registrationRequest.setTenantId(hsPreparePayDto.getTenantId());
        AdmissionEntity admission = admissionMapper.queryAdmissionByOutpatientNo(hsPreparePayDto.getOutpatientNo(), hsPreparePayDto.getTenantId());
        if (!hsPreparePayDto.getCardNo().equalsIgnoreCase(admission.getPatientCardNo())||!hsPreparePayDto.getPatientName().equals(admission.getPatientName())) {
            return ResponseData.error("预结算失败，参保人信息与订单信息不符合！");
        }
        admission.setMedicalType(String.valueOf(feeBillCreationDto.getSettlementMethod()));
        admission.setMedicalOutpatientType(hsPreparePayDto.getMedType());
        admission.setInsuplcAdmdvs(insuinfo1.getInsuplc_admdvs());
        admissionMapper.updateById(admission);
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(admission.getDoctorId());
        ResponseData<?> newSysDoctorIdVoResponseData = sysServiceFeign.newDoctorById(sysDoctorDto);
        if (Objects.isNull(newSysDoctorIdVoResponseData) || !newSysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败");
        }

        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        if (Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败" + JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
        if (Objects.isNull(sysDoctorIdVo.getHsCode()) || "".equals(sysDoctorIdVo.getHsCode())) {
            return ResponseData.error("查询医生贯标码失败，请完善医生信息！");
        }
        registrationRequest.setDept_code(sysDoctorIdVo.getDepartmentId());
        registrationRequest.setDept_name(sysDoctorIdVo.getDepartmentName());
        registrationRequest.setAtddr_no(sysDoctorIdVo.getHsCode());
        registrationRequest.setDr_name(sysDoctorIdVo.getUserName());
        registrationRequest.setPsn_name(hsPreparePayDto.getPatientName());
        registrationRequest.setPsn_no(hsPreparePayDto.getPsnNo());
        registrationRequest.setPsn_type(hsPreparePayDto.getPsnType());
        registrationRequest.setInsutype(hsPreparePayDto.getInsutype());
        registrationRequest.setInsuplc_admdvs(hsPreparePayDto.getInsuplcAdmdvs());
        registrationRequest.setBegntime(DateUtils.dateToFullString(admission.getCreateTime()));
        registrationRequest.setCaty(sysDoctorIdVo.getDepartmentId());
        MoveMdtrtinfoRequest moveMdtrtinfo = new MoveMdtrtinfoRequest();
        moveMdtrtinfo.setDiseCodg(hsPreparePayDto.getDiseCodg());
        moveMdtrtinfo.setDiseName(hsPreparePayDto.getDiseName());
        moveMdtrtinfo.setPsnNo(hsPreparePayDto.getPsnNo());
        moveMdtrtinfo.setMedType(hsPreparePayDto.getMedType());
        List<MoveUploadInfoDiseinfoListRequest> diseinfo = new ArrayList<>();
        List<MoveUploadInfoFeedetailListRequest> feedetailList = new ArrayList<>();
        List<String> orderNos = hsPreparePayDto.getOrderNoList();
        for (String orderNo : orderNos) {
            QueryWrapper<OutOrder> query = new QueryWrapper<>();
            query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
            query.eq("order_no", orderNo);
            OutOrder outOrder = outOrderMapper.selectOne(query);
            if (OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(outOrder.getOrderType())) {
                //挂号收费收费类型为Z00.001、健康查体
                MoveUploadInfoDiseinfoListRequest moveUploadInfoDiseinfoListRequest = new MoveUploadInfoDiseinfoListRequest();
                moveUploadInfoDiseinfoListRequest.setDiagSrtNo("1");
                moveUploadInfoDiseinfoListRequest.setDiagType("1");
                moveUploadInfoDiseinfoListRequest.setDiagCode("Z00.001");
                moveUploadInfoDiseinfoListRequest.setDiagName("健康查体");
                moveUploadInfoDiseinfoListRequest.setDiagDept(sysDoctorIdVo.getDepartmentName());
                moveUploadInfoDiseinfoListRequest.setDiseDorName(sysDoctorIdVo.getUserName());
                moveUploadInfoDiseinfoListRequest.setDiagTime(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
                moveUploadInfoDiseinfoListRequest.setValiFlag("1");
                moveUploadInfoDiseinfoListRequest.setDiseDorNo(sysDoctorIdVo.getHsCode());
                diseinfo.add(moveUploadInfoDiseinfoListRequest);
                MoveUploadInfoFeedetailListRequest moveUploadInfoFeedetailListRequest = new MoveUploadInfoFeedetailListRequest();
                moveUploadInfoFeedetailListRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
                moveUploadInfoFeedetailListRequest.setFeedetlSn(hsPreparePayDto.getPayOrderNo() + "_" + 0);
                moveUploadInfoFeedetailListRequest.setPsnNo(hsPreparePayDto.getPsnNo());
                moveUploadInfoFeedetailListRequest.setRxCircFlag("0");
                moveUploadInfoFeedetailListRequest.setDiseCodg("Z00.001");
                moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                moveUploadInfoFeedetailListRequest.setFeeOcurTime(DateUtils.getCurrentDate( "yyyy-MM-dd HH:mm:ss"));
                OutpatientTypeEntity outpatientTypeEntity = outpatientTypeMapper.queryOutpatientTypeByType(admission.getOutpatientType(), admission.getTenantId());
                moveUploadInfoFeedetailListRequest.setDetItemFeeSumamt(outpatientTypeEntity.getRegFee().toString());
                moveUploadInfoFeedetailListRequest.setCnt("1");
                moveUploadInfoFeedetailListRequest.setPric(outpatientTypeEntity.getRegFee().toString());
                moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                moveUploadInfoFeedetailListRequest.setAcordDeptName(sysDoctorIdVo.getDepartmentName());
                moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                moveUploadInfoFeedetailListRequest.setBilgDrName(sysDoctorIdVo.getUserName());
                moveUploadInfoFeedetailListRequest.setMedinsListCodg(outpatientTypeEntity.getRegItemHsCode());
                moveUploadInfoFeedetailListRequest.setMedinsListCodg(outpatientTypeEntity.getOutpatientType());
                moveUploadInfoFeedetailListRequest.setOrdersDrCode(sysDoctorIdVo.getHsCode());
                moveUploadInfoFeedetailListRequest.setOrdersDrName(sysDoctorIdVo.getUserName());
                moveUploadInfoFeedetailListRequest.setMedType("11");
                moveUploadInfoFeedetailListRequest.setMedListName("挂号费");
                moveUploadInfoFeedetailListRequest.setMedListSpc("");
                moveUploadInfoFeedetailListRequest.setHospApprFlag("0");
                feedetailList.add(moveUploadInfoFeedetailListRequest);
            } else if (
                    OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                            OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                            OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(
                                    outOrder.getOrderType())
            ) {
                QueryWrapper<OutPrescriptionDrug> queryDrugWrapper = new QueryWrapper<>();
                queryDrugWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                queryDrugWrapper.eq("prescription_no", outOrder.getPrescriptionNo());
                List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryDrugWrapper);
                for (int i = 0; i < outPrescriptionDrugs.size(); i++) {
                    OutPrescriptionDrug drug = outPrescriptionDrugs.get(i);
                    MoveUploadInfoFeedetailListRequest moveUploadInfoFeedetailListRequest = new MoveUploadInfoFeedetailListRequest();
                    moveUploadInfoFeedetailListRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    moveUploadInfoFeedetailListRequest.setFeedetlSn(feedetl_sn);
                    moveUploadInfoFeedetailListRequest.setPsnNo(hsPreparePayDto.getPsnNo());
                    moveUploadInfoFeedetailListRequest.setDiseCodg(hsPreparePayDto.getDiseCodg());
                    moveUploadInfoFeedetailListRequest.setRxCircFlag("0");
                    moveUploadInfoFeedetailListRequest.setFeeOcurTime(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    moveUploadInfoFeedetailListRequest.setMedListCodg(drug.getMedicalInsuranceCode());
                    moveUploadInfoFeedetailListRequest.setMedinsListCodg(Objects.isNull(drug.getInternalCode()) ? drug.getDrugNo() : drug.getInternalCode());
                    moveUploadInfoFeedetailListRequest.setMedType(hsPreparePayDto.getMedType());
                    //药品名称
                    moveUploadInfoFeedetailListRequest.setMedListName(drug.getDrugName());
                    //药品规格
                    moveUploadInfoFeedetailListRequest.setMedListSpc("");
                    //明细项目费用费用总总额
                    moveUploadInfoFeedetailListRequest.setDetItemFeeSumamt(drug.getTotalDrugAmount().toString());
                    moveUploadInfoFeedetailListRequest.setCnt(drug.getQuantity()+"");
                    moveUploadInfoFeedetailListRequest.setPric(drug.getDrugPriceAmount()+"");
                    //取药品的贯标码
                    SysDrugEntity sysDrugEntity = new SysDrugEntity();
                    sysDrugEntity.setId(drug.getDrugNo());
                    ResponseData<?> newSysDrugEntityResponseData = sysServiceFeign.newDrugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                    if(Objects.isNull(newSysDrugEntityResponseData)||newSysDrugEntityResponseData.isError())
                    {
                        return ResponseData.error("当前："+drug.getDrugName()+" 药品未启用");
                    }
                    ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                    if (!Objects.isNull(sysDrugEntityResponseData) && sysDrugEntityResponseData.isSuccess()) {
                        SysDrugEntity result = sysDrugEntityResponseData.getData();
                        BigDecimal packSpecification = new BigDecimal(result.getPackSpecification());
                        moveUploadInfoFeedetailListRequest.setCnt(packSpecification.multiply(drug.getQuantity())+"");
                        moveUploadInfoFeedetailListRequest.setMedinsListCodg(result.getMedicalInsuranceCode());
                        moveUploadInfoFeedetailListRequest.setPric((drug.getDrugPriceAmount().divide(packSpecification, 6))+"");
                    }
                    moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setAcordDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setBilgDrName(sysDoctorIdVo.getUserName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrCode(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrName(sysDoctorIdVo.getUserName());
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : drug.getMedicalInsuranceAuditFlag();
                    moveUploadInfoFeedetailListRequest.setHospApprFlag(insuranceAuditFlag);
                    feedetailList.add(moveUploadInfoFeedetailListRequest);
                }
            } else {
                //不是挂号收费，也不是处方的收费，需要查询诊疗单

                QueryWrapper<OutTreatmentDetails> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("out_treatment_id", outOrder.getPrescriptionNo());
                List<OutTreatmentDetails> outTreatmentDetailsList = outTreatmentDetailsMapper.selectList(queryWrapper);
                for (int i = 0; i < outTreatmentDetailsList.size(); i++) {
                    OutTreatmentDetails outTreatmentDetails = outTreatmentDetailsList.get(i);
                    MoveUploadInfoFeedetailListRequest moveUploadInfoFeedetailListRequest = new MoveUploadInfoFeedetailListRequest();
                    moveUploadInfoFeedetailListRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    moveUploadInfoFeedetailListRequest.setFeedetlSn(feedetl_sn);
                    moveUploadInfoFeedetailListRequest.setPsnNo(hsPreparePayDto.getPsnNo());
                    moveUploadInfoFeedetailListRequest.setDiseCodg(hsPreparePayDto.getDiseCodg());
                    moveUploadInfoFeedetailListRequest.setRxCircFlag("0");
                    moveUploadInfoFeedetailListRequest.setFeeOcurTime(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    moveUploadInfoFeedetailListRequest.setMedListCodg(outTreatmentDetails.getMedicalInsuranceCode());
                    moveUploadInfoFeedetailListRequest.setMedinsListCodg(
                            Objects.isNull(outTreatmentDetails.getTreatmentCode()) ? String.valueOf(outTreatmentDetails.getOutTreatmentId()) : outTreatmentDetails.getTreatmentCode()
                    );
                    moveUploadInfoFeedetailListRequest.setMedType(hsPreparePayDto.getMedType());
                    moveUploadInfoFeedetailListRequest.setMedListName(outTreatmentDetails.getTreatmentName());
                    moveUploadInfoFeedetailListRequest.setMedListSpc("");
                    //明细项目费用费用总总额
                    moveUploadInfoFeedetailListRequest.setDetItemFeeSumamt(outTreatmentDetails.getTotalAmount().toString());
                    moveUploadInfoFeedetailListRequest.setCnt(outTreatmentDetails.getQuantity().toString());
                    moveUploadInfoFeedetailListRequest.setPric(outTreatmentDetails.getUnitPriceAmount().toString());
                    moveUploadInfoFeedetailListRequest.setAcordDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setAcordDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setBilgDrName(sysDoctorIdVo.getUserName());
                    moveUploadInfoFeedetailListRequest.setBilgDeptCodg(sysDoctorIdVo.getDepartmentId());
                    moveUploadInfoFeedetailListRequest.setBilgDeptName(sysDoctorIdVo.getDepartmentName());
                    moveUploadInfoFeedetailListRequest.setBilgDrCodg(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrCode(sysDoctorIdVo.getHsCode());
                    moveUploadInfoFeedetailListRequest.setOrdersDrName(sysDoctorIdVo.getUserName());
                    //医院审批标志：医保自费为2，其余为1
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : "1";
                    moveUploadInfoFeedetailListRequest.setHospApprFlag(insuranceAuditFlag);
                    feedetailList.add(moveUploadInfoFeedetailListRequest);
                }
            }
        }
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosisByOutpatientNo(hsPreparePayDto.getTenantId(), hsPreparePayDto.getOutpatientNo());
        for (int i = 0; i < outMedicalRecordDiagnoses.size(); i++) {
            OutMedicalRecordDiagnosis outMedicalRecordDiagnosis = outMedicalRecordDiagnoses.get(i);
            MoveUploadInfoDiseinfoListRequest moveUploadInfoDiseinfoListRequest = new MoveUploadInfoDiseinfoListRequest();
            moveUploadInfoDiseinfoListRequest.setDiagSrtNo(i + 2 + "");// 此处为了第一个为挂号费的诊断
            moveUploadInfoDiseinfoListRequest.setDiagType("2".equals(outMedicalRecordDiagnosis.getDiagnosticType()) ? "3" : "1");
            if (Objects.isNull(outMedicalRecordDiagnosis.getHsIcdCode())) {
                QueryWrapper<OutIcdItem> query = new QueryWrapper<>();
                query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                query.eq("icd_code", outMedicalRecordDiagnosis.getIcdCode());
                OutIcdItem outIcdItem = outIcdItemMapper.selectOne(query);
                moveUploadInfoDiseinfoListRequest.setDiagCode(outIcdItem.getMedicalCode());
                moveUploadInfoDiseinfoListRequest.setDiagName(outIcdItem.getMedicalName());
            } else {
                moveUploadInfoDiseinfoListRequest.setDiagCode(outMedicalRecordDiagnosis.getHsIcdCode());
                moveUploadInfoDiseinfoListRequest.setDiagName(outMedicalRecordDiagnosis.getHsDiagnosis());
            }
            moveUploadInfoDiseinfoListRequest.setDiagDept(sysDoctorIdVo.getDepartmentName());
            moveUploadInfoDiseinfoListRequest.setDiseDorName(sysDoctorIdVo.getUserName());
            moveUploadInfoDiseinfoListRequest.setDiagTime(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
            moveUploadInfoDiseinfoListRequest.setValiFlag("1");
            moveUploadInfoDiseinfoListRequest.setDiseDorNo(sysDoctorIdVo.getHsCode());
            diseinfo.add(moveUploadInfoDiseinfoListRequest);
        }
        regMovePayInfoRequest.setAcctUsedFlag(Objects.isNull(hsPreparePayDto.getAcctUsedFlag()) ? "1" : hsPreparePayDto.getAcctUsedFlag());
        regMovePayInfoRequest.setInsuplc_admdvs(insuinfo1.getInsuplc_admdvs());
        regMovePayInfoRequest.setRegistrationRequest(registrationRequest);
        regMovePayInfoRequest.setMdtrtinfo(moveMdtrtinfo);
        regMovePayInfoRequest.setFeedetailList(feedetailList);
        regMovePayInfoRequest.setDiseinfoList(diseinfo);
        regMovePayInfoRequest.setPayAuthNo(hsPreparePayDto.getPayAuthNo());
        regMovePayInfoRequest.setChrgBchno(hsPreparePayDto.getPayOrderNo());
        regMovePayInfoRequest.setPayOrderNo(hsPreparePayDto.getPayOrderNo());
        log.info("医保预结算入参{}", JSONObject.toJSONString(regMovePayInfoRequest));
        ResponseData<MoveCreateOrderResponse> responseData = hsServiceFeign.movePreparePayment(regMovePayInfoRequest);
        if (Objects.isNull(responseData) || responseData.isError()) {
            return ResponseData.error(responseData.getMsg());
        }
        responseData.getData().setPayOrderNo(orderCharge.getData().getPayOrderNo());
        log.info("医保预结算出参{}", JSONObject.toJSONString(responseData));
        return responseData;
    }

}
