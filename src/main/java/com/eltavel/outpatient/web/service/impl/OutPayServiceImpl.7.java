package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.order.HsPreparePayDto;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.enums.OrderSettleTypeEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.hsModel.request.DiseinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.MdtrtinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RefundRequest;
import com.eltavel.outpatient.api.hsModel.request.RegPayInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegistrationRequest;
import com.eltavel.outpatient.api.hsModel.request.UploadInfoDetailRequest;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.model.OutIcdItem;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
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
import com.eltavel.outpatient.web.mvc.config.NodeConfig;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutPayService;
import java.math.BigDecimal;
import java.util.ArrayList;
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
public class OutPayServiceImpl  implements OutPayService {


    @Autowired
    private NodeConfig nodeConfig;

    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;

    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private RedisUtil redisUtil;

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
    public ResponseData<?> hsPreparePayment(HsPreparePayDto hsPreparePayDto) {
        if ("14".equals(hsPreparePayDto.getMedType())) {
            if (StrUtil.isBlank(hsPreparePayDto.getDiseCodg())) {
                return ResponseData.error("预结算失败，慢病结算备案病种不可为空！");
            }
        }

        QueryWrapper<OutOrder> queryWrapperOrder = new QueryWrapper<>();
        queryWrapperOrder.in("order_no", hsPreparePayDto.getOrderNoList())
                .eq("status", OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("payment_status", PaymentStatusEnum.PAYMENT_PENDING.getValue());

        List<OutOrder> outOrderList = outOrderMapper.selectList(queryWrapperOrder);
        //如果结算备注多种就是不能做一起结算
        List<String> uniqueRemarks = outOrderList.stream()
                .filter(item ->
                        //不包括这个类型
                        !OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue()
                                .equals(item.getOrderType())
                )
                .filter(item ->
                        //不包括这个类型
                        !OrderSettleTypeEnum.HS_SELF.getCode().equals(item.getSettleTypeCode())
                )
                .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
        if (uniqueRemarks.size() > 1) {
            String aa = String.join("、", uniqueRemarks);
            return ResponseData.error("预结算失败：当前订单存在多种支付方式:" + aa + "不可一起结算！");
        }

        //是否有现金自费的订单
        boolean hasCashSelfOrder = outOrderList.stream().anyMatch(item -> {
            return  OrderSettleTypeEnum.CASH_SELF.getCode().equals(item.getSettleTypeCode());
        });

        if (hasCashSelfOrder) {
            return ResponseData.error("预结算失败：当前订单存在需要现金自费的收费项目不可参与医保结算！");
        }

        if ("14".equals(hsPreparePayDto.getMedType())) {
            //挂号费不可走慢特病结算
            List<String> registrationFee = outOrderList.stream()
                    .filter(item -> OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(item.getOrderType()))
                    .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
            if (!registrationFee.isEmpty()) {
                return ResponseData.error("预结算失败：挂号费只能走普通门诊，不可慢病结算");
            }


            //是否有医保自费的订单
            List<String> hsSelf = outOrderList.stream()
                    .filter(item -> OrderSettleTypeEnum.HS_SELF.getCode().equals(item.getSettleTypeCode()))
                    .map(OutOrder::getSettleTypeName).distinct().collect(Collectors.toList());
            //如果有医保自费不可以用慢特病结算
            if (!hsSelf.isEmpty()) {
                return ResponseData.error("预结算失败：当前订单存在医保自费的收费项目，医保自费只能走普通门诊，不可慢病结算");
            }
        }

        //算出预结算金额
        BigDecimal amount = outOrderList.stream().map(OutOrder::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmount = outOrderList.stream().map(OutOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        FeeBillCreationDto feeBillCreationDto = new FeeBillCreationDto();
        feeBillCreationDto.setOrderNoList(hsPreparePayDto.getOrderNoList());
        feeBillCreationDto.setOperatorId(new Integer(hsPreparePayDto.getOpter()));
        feeBillCreationDto.setOperatorName(hsPreparePayDto.getOpter_name());
        feeBillCreationDto.setTenantId(hsPreparePayDto.getTenantId());
        feeBillCreationDto.setTotalAmount(totalAmount);
        feeBillCreationDto.setAmount(amount);

        feeBillCreationDto.setOutpatientNo(hsPreparePayDto.getOutpatientNo());
        feeBillCreationDto.setPayOrderName(hsPreparePayDto.getPayOrderName());

        //按参保地区划确定结算方式
        if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) && "369900".equals(hsPreparePayDto.getInsuplcAdmdvs())) {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) &&
                hsPreparePayDto.getInsuplcAdmdvs().startsWith("36") &&
                !hsPreparePayDto.getInsuplcAdmdvs().startsWith("3601")) {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN_OTHER.getValue());
        } else if (!Objects.isNull(hsPreparePayDto.getInsuplcAdmdvs()) &&
                !hsPreparePayDto.getInsuplcAdmdvs().startsWith("36")) {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE_OUT_PRVN_OTHER.getValue());
        } else {
            feeBillCreationDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue());
        }
        feeBillCreationDto.setOperatorSource(hsPreparePayDto.getOperatorSource());
        ResponseData<FeeBillCreationVo> orderCharge = orderCharge(feeBillCreationDto);

        if (Objects.isNull(orderCharge) || orderCharge.isError()) {
            //如果订单支付创建失败直接返回
            return orderCharge;
        }
        hsPreparePayDto.setPayOrderNo(orderCharge.getData().getPayOrderNo());
        RegPayInfoRequest regPayInfoRequest = new RegPayInfoRequest();

        BeanUtils.copyProperties(hsPreparePayDto, regPayInfoRequest);
        RegistrationRequest registrationRequest = new RegistrationRequest();
        registrationRequest.setCard_sn(hsPreparePayDto.getCardSn());
        registrationRequest.setCertno(hsPreparePayDto.getCardNo());
        registrationRequest.setPsn_cert_type(hsPreparePayDto.getPsnCertType());
        registrationRequest.setMdtrt_cert_no(hsPreparePayDto.getMdtrtCertNo());
        registrationRequest.setMdtrt_cert_type(hsPreparePayDto.getMdtrtCertType());
        registrationRequest.setIpt_otp_no(hsPreparePayDto.getOutpatientNo());
        AdmissionEntity admission = admissionMapper.queryAdmissionByOutpatientNo(hsPreparePayDto.getOutpatientNo(), hsPreparePayDto.getTenantId());
        if (!hsPreparePayDto.getCardNo().equalsIgnoreCase(admission.getPatientCardNo())
                || !hsPreparePayDto.getPatientName().equals(admission.getPatientName())) {
            //卡号或姓名与档案不符
            return ResponseData.error("预结算失败，参保人信息与订单信息不符合！");
        }
        //保存结算类型
        admission.setMedicalType(String.valueOf(feeBillCreationDto.getSettlementMethod()));
        admission.setMedicalOutpatientType(hsPreparePayDto.getMedType());
        admission.setInsuplcAdmdvs(hsPreparePayDto.getInsuplcAdmdvs());
        //保存门诊表中
        admissionMapper.updateById(admission);
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(admission.getDoctorId());
        //查询医生信息
        ResponseData<?> newSysDoctorIdVoResponseData = sysServiceFeign.newDoctorById(sysDoctorDto);
        if (Objects.isNull(newSysDoctorIdVoResponseData) || !newSysDoctorIdVoResponseData.isSuccess()) {
            return ResponseData.error("查询医生信息失败");
        }

        //查询医生贯标码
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
        MdtrtinfoRequest mdtrtinfo = new MdtrtinfoRequest();
        mdtrtinfo.setDise_codg(hsPreparePayDto.getDiseCodg());
        mdtrtinfo.setDise_name(hsPreparePayDto.getDiseName());
        mdtrtinfo.setPsn_no(hsPreparePayDto.getPsnNo());
        mdtrtinfo.setMed_type(hsPreparePayDto.getMedType());

        List<DiseinfoRequest> diseinfo = new ArrayList<>();
        List<UploadInfoDetailRequest> uploadInfoDetailRequestList = new ArrayList<>();
        List<String> orderNos = hsPreparePayDto.getOrderNoList();
        for (String orderNo : orderNos) {
            QueryWrapper<OutOrder> query = new QueryWrapper<>();
            query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
            query.eq("order_no", orderNo);
            OutOrder outOrder = outOrderMapper.selectOne(query);
            // 挂号费
            if (OrderTypeEnum.REGISTERED_ORDINARY_ORDERS.getValue().equals(outOrder.getOrderType())) {

                DiseinfoRequest diseinfoRequest = new DiseinfoRequest();
                diseinfoRequest.setDiag_srt_no("1");
                diseinfoRequest.setDiag_type("1");
                diseinfoRequest.setDiag_code("Z00.001");
                diseinfoRequest.setDiag_name("健康查体");
                diseinfoRequest.setDiag_dept(sysDoctorIdVo.getDepartmentName());
                diseinfoRequest.setDise_dor_name(sysDoctorIdVo.getUserName());
                diseinfoRequest.setDiag_time(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
                diseinfoRequest.setVali_flag("1");
                diseinfoRequest.setDise_dor_no(sysDoctorIdVo.getHsCode());
                diseinfo.add(diseinfoRequest);

                UploadInfoDetailRequest uploadInfoDetailRequest = new UploadInfoDetailRequest();
                uploadInfoDetailRequest.setChrg_bchno(hsPreparePayDto.getPayOrderNo());
                uploadInfoDetailRequest.setFeedetl_sn(hsPreparePayDto.getPayOrderNo() + "_0");
                uploadInfoDetailRequest.setPsn_no(hsPreparePayDto.getPsnNo());
                uploadInfoDetailRequest.setRx_circ_flag("0");
                uploadInfoDetailRequest.setDise_codg("Z00.001");
                uploadInfoDetailRequest.setAcord_dept_codg(sysDoctorIdVo.getDepartmentId());
                uploadInfoDetailRequest.setFee_ocur_time(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                OutpatientTypeEntity outpatientTypeEntity = outpatientTypeMapper.queryOutpatientTypeByType(admission.getOutpatientType(), admission.getTenantId());
                uploadInfoDetailRequest.setDet_item_fee_sumamt(outpatientTypeEntity.getRegFee().toString());
                uploadInfoDetailRequest.setCnt("1");
                uploadInfoDetailRequest.setPric(outpatientTypeEntity.getRegFee().toString());
                uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                uploadInfoDetailRequest.setBilg_dr_codg(sysDoctorIdVo.getHsCode());
                uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getUserName());
                uploadInfoDetailRequest.setMed_list_codg(outpatientTypeEntity.getRegItemHsCode());
                uploadInfoDetailRequest.setMedins_list_codg(outpatientTypeEntity.getOutpatientType());
                uploadInfoDetailRequest.setHosp_appr_flag("0");
                uploadInfoDetailRequest.setPrd_days("1");
                uploadInfoDetailRequestList.add(uploadInfoDetailRequest);


            } else if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                    OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(outOrder.getOrderType()) ||
                    OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(outOrder.getOrderType())
            ) {
                QueryWrapper<OutPrescriptionDrug> queryDrugWrapper = new QueryWrapper<>();
                queryDrugWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                queryDrugWrapper.eq("prescription_no", outOrder.getPrescriptionNo());
                List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryDrugWrapper);
                for (int i = 0; i < outPrescriptionDrugs.size(); i++) {
                    OutPrescriptionDrug drug = outPrescriptionDrugs.get(i);
                    UploadInfoDetailRequest uploadInfoDetailRequest = new UploadInfoDetailRequest();
                    uploadInfoDetailRequest.setChrg_bchno(hsPreparePayDto.getPayOrderNo());
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    uploadInfoDetailRequest.setFeedetl_sn(feedetl_sn);
                    uploadInfoDetailRequest.setPsn_no(hsPreparePayDto.getPsnNo());
                    uploadInfoDetailRequest.setDise_codg(hsPreparePayDto.getDiseCodg());
                    uploadInfoDetailRequest.setRxno(drug.getPrescriptionNo());
                    uploadInfoDetailRequest.setRx_circ_flag("0");
                    uploadInfoDetailRequest.setFee_ocur_time(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    uploadInfoDetailRequest.setMed_list_codg(drug.getMedicalInsuranceCode());
                    uploadInfoDetailRequest.setMedins_list_codg(Objects.isNull(drug.getInternalCode()) ? drug.getDrugNo() : drug.getInternalCode());
                    uploadInfoDetailRequest.setDet_item_fee_sumamt(drug.getTotalDrugAmount().toString());
                    uploadInfoDetailRequest.setCnt(String.valueOf(drug.getQuantity()));
                    uploadInfoDetailRequest.setPric(String.valueOf(drug.getDrugPriceAmount()));

                    SysDrugEntity sysDrugEntity = new SysDrugEntity();
                    sysDrugEntity.setId(drug.getDrugNo());
                    ResponseData<?> newSysDrugEntityResponseData = sysServiceFeign.newDrugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                    if (Objects.isNull(newSysDrugEntityResponseData) || newSysDrugEntityResponseData.isError()) {
                        return ResponseData.error("当前：" + drug.getDrugName() + " 药品未启用");
                    } else {
                        //调用服务查询具体商品编码
                        ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, hsPreparePayDto.getTenantId());
                        //如果能查到，数量用包装规格*数量，单价用单价/包装规格
                        if (!Objects.isNull(sysDrugEntityResponseData) && sysDrugEntityResponseData.isSuccess()) {
                            //获取具体商品信息
                            SysDrugEntity result = sysDrugEntityResponseData.getData();
                            BigDecimal packSpecification = new BigDecimal(result.getPackSpecification());
                            uploadInfoDetailRequest.setCnt(String.valueOf(packSpecification.multiply(drug.getQuantity())));
                            uploadInfoDetailRequest.setMed_list_codg(result.getMedicalInsuranceCode());
                            uploadInfoDetailRequest.setPric(String.valueOf(drug.getDrugPriceAmount().divide(packSpecification, 6)));
                        }
                    }

                    uploadInfoDetailRequest.setPrd_days(String.valueOf(drug.getMedicationDays()));
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getHsCode());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getUserName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dr_codg(sysDoctorIdVo.getHsCode());
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : drug.getMedicalInsuranceAuditFlag();
                    uploadInfoDetailRequest.setHosp_appr_flag(insuranceAuditFlag);
                    uploadInfoDetailRequestList.add(uploadInfoDetailRequest);
                }

            } else {
                QueryWrapper<OutTreatmentDetails> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("out_treatment_id", outOrder.getPrescriptionNo());
                List<OutTreatmentDetails> outTreatmentDetailsList = outTreatmentDetailsMapper.selectList(queryWrapper);

                for (int i = 0; i < outTreatmentDetailsList.size(); i++) {
                    OutTreatmentDetails outTreatmentDetails = outTreatmentDetailsList.get(i);
                    UploadInfoDetailRequest uploadInfoDetailRequest = new UploadInfoDetailRequest();
                    uploadInfoDetailRequest.setChrg_bchno(hsPreparePayDto.getPayOrderNo());
                    String feedetl_sn = hsPreparePayDto.getPayOrderNo() + "_" + RandomCodeUtils.sixRandom();
                    uploadInfoDetailRequest.setFeedetl_sn(feedetl_sn);
                    uploadInfoDetailRequest.setPsn_no(hsPreparePayDto.getPsnNo());
                    uploadInfoDetailRequest.setDise_codg(hsPreparePayDto.getDiseCodg());
                    uploadInfoDetailRequest.setRxno(outTreatmentDetails.getOutTreatmentId().toString());
                    uploadInfoDetailRequest.setRx_circ_flag("0");
                    uploadInfoDetailRequest.setFee_ocur_time(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    uploadInfoDetailRequest.setMed_list_codg(outTreatmentDetails.getMedicalInsuranceCode());
                    uploadInfoDetailRequest.setMedins_list_codg(Objects.isNull(outTreatmentDetails.getTreatmentCode()) ? String.valueOf(outTreatmentDetails.getOutTreatmentId()) : outTreatmentDetails.getTreatmentCode());
                    uploadInfoDetailRequest.setDet_item_fee_sumamt(outTreatmentDetails.getTotalAmount().toString());
                    uploadInfoDetailRequest.setCnt(outTreatmentDetails.getQuantity().toString());
                    uploadInfoDetailRequest.setPric(outTreatmentDetails.getUnitPriceAmount().toString());
                    uploadInfoDetailRequest.setPrd_days("1");
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getHsCode());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getUserName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dr_codg(sysDoctorIdVo.getHsCode());
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode()) ? "2" : "1";
                    uploadInfoDetailRequest.setHosp_appr_flag(insuranceAuditFlag);
                    uploadInfoDetailRequestList.add(uploadInfoDetailRequest);
                }
            }
        }

        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosisByOutpatientNo(hsPreparePayDto.getTenantId(), hsPreparePayDto.getOutpatientNo());
        for (int i = 0; i < outMedicalRecordDiagnoses.size(); i++) {
            OutMedicalRecordDiagnosis outMedicalRecordDiagnosis = outMedicalRecordDiagnoses.get(i);
            DiseinfoRequest diseinfoRequest = new DiseinfoRequest();
            diseinfoRequest.setDiag_srt_no(i + 2 + "");
            diseinfoRequest.setDiag_type("2".equals(outMedicalRecordDiagnosis.getDiagnosticType()) ? "3" : "1");
            if (Objects.isNull(outMedicalRecordDiagnosis.getHsIcdCode())) {
                QueryWrapper<OutIcdItem> query = new QueryWrapper<>();
                query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                query.eq("icd_code", outMedicalRecordDiagnosis.getIcdCode());
                OutIcdItem outIcdItem = outIcdItemMapper.selectOne(query);
                diseinfoRequest.setDiag_code(outIcdItem.getMedicalCode());
                diseinfoRequest.setDiag_name(outIcdItem.getMedicalName());
            } else {
                diseinfoRequest.setDiag_code(outMedicalRecordDiagnosis.getHsIcdCode());
                diseinfoRequest.setDiag_name(outMedicalRecordDiagnosis.getHsDiagnosis());
            }
            diseinfoRequest.setDiag_dept(sysDoctorIdVo.getDepartmentName());
            diseinfoRequest.setDise_dor_name(sysDoctorIdVo.getUserName());
            diseinfoRequest.setDiag_time(DateUtils.dateFormat(admission.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
            diseinfoRequest.setVali_flag("1");
            diseinfoRequest.setDise_dor_no(sysDoctorIdVo.getHsCode());
            diseinfo.add(diseinfoRequest);


        }
        regPayInfoRequest.setInsutype(hsPreparePayDto.getInsutype());
        regPayInfoRequest.setCard_sn(hsPreparePayDto.getCardSn());
        regPayInfoRequest.setPsn_setlway(Objects.isNull(hsPreparePayDto.getPsnSetlway()) ? "01" : hsPreparePayDto.getPsnSetlway());
        regPayInfoRequest.setAcct_used_flag(Objects.isNull(hsPreparePayDto.getAcctUsedFlag()) ? "1" : hsPreparePayDto.getAcctUsedFlag());
        regPayInfoRequest.setInsuplc_admdvs(hsPreparePayDto.getInsuplcAdmdvs());
        //患者信息
        regPayInfoRequest.setRegistrationRequest(registrationRequest);
        //入院信息
        regPayInfoRequest.setMdtrtinfo(mdtrtinfo);
        //明细
        regPayInfoRequest.setUploadInfoDetailRequest(uploadInfoDetailRequestList);
        //诊断信息
        regPayInfoRequest.setDiseinfo(diseinfo);
        log.info("医保预结算入参{}", JSONObject.toJSONString(regPayInfoRequest));
        ResponseData<PaymentResponse> responseData = hsServiceFeign.preparePayment(regPayInfoRequest);
        if (Objects.isNull(responseData) || responseData.isError()) {
            return responseData;
        }
        log.info("医保预结算出参{}", JSONObject.toJSONString(responseData));

        PaymentResponse paymentResponse = responseData.getData();
        paymentResponse.setPayOrderNo(hsPreparePayDto.getPayOrderNo());
        paymentResponse.setMdtrtCertNo(hsPreparePayDto.getMdtrtCertNo());
        paymentResponse.setInsuplcAdmdvs(hsPreparePayDto.getInsuplcAdmdvs());
        paymentResponse.setAcct_used_flag(regPayInfoRequest.getAcct_used_flag());
        paymentResponse.setPsn_setlway(regPayInfoRequest.getPsn_setlway());
        paymentResponse.setDiseCodg(hsPreparePayDto.getDiseCodg());
        paymentResponse.setDiseName(hsPreparePayDto.getDiseName());
        paymentResponse.setOperatorSource(hsPreparePayDto.getOperatorSource());
        paymentResponse.setPatientId(admission.getPatientId());
        //把医保预结算的返回结果存入redis中，保存一天
        redisUtil.set(hsPreparePayDto.getPayOrderNo(), JSONObject.toJSONString(paymentResponse), 86400L);
        return responseData;

    }

    /**
     * 撤销医保预结算
     *
     * @param outOrderPayment 支付单
     */
    private void cancelHsPrePay(OutOrderPayment outOrderPayment) {
        RefundRequest refundRequest = new RefundRequest();
        refundRequest.setChrg_bchno(outOrderPayment.getPayOrderNo());
        refundRequest.setIpt_otp_no(outOrderPayment.getOutpatientNo());
        refundRequest.setPsn_no(outOrderPayment.getPsnNo());
        refundRequest.setMdtrt_id(outOrderPayment.getMdtrtId());
        refundRequest.setSetl_id(outOrderPayment.getSetlId());
        refundRequest.setOpter(String.valueOf(outOrderPayment.getCheckerId()));
        refundRequest.setOpter_name(outOrderPayment.getCheckerName());
        refundRequest.setOpter_type(nodeConfig.getOpterType());
        refundRequest.setSign_no("99999");
        refundRequest.setTenantId(outOrderPayment.getTenantId());
        refundRequest.setInsuplc_admdvs("");
        log.info("医保预结算撤销入参+++{}", JSONObject.toJSONString(refundRequest));
        ResponseData<PaymentResponse> responseData = hsServiceFeign.cancelPreparePayment(refundRequest);
        log.info("医保预结算撤销出参---{}", JSONObject.toJSONString(responseData));
    }
}
