package com.eltavel.outpatient.web.service.impl;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.pay.Caseinfo;
import com.eltavel.outpatient.api.dto.pay.DiseInfo;
import com.eltavel.outpatient.api.dto.pay.Feedetail;
import com.eltavel.outpatient.api.dto.pay.HsCodeDto;
import com.eltavel.outpatient.api.dto.pay.HsUploadLog;
import com.eltavel.outpatient.api.dto.pay.MedicalRecordRequest;
import com.eltavel.outpatient.api.dto.pay.PayHsUploadRequest;
import com.eltavel.outpatient.api.dto.pay.Rgstinfo;
import com.eltavel.outpatient.api.dto.pay.RxInfo;
import com.eltavel.outpatient.api.enums.HsOrderTypeEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecord;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutMedicalRecordDiagnosisMapper;
import com.eltavel.outpatient.data.repository.OutMedicalRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.service.OutPayService;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 门诊支付服务实现类
 */
@Service
public class OutPayServiceImpl implements OutPayService {

    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;
    @Autowired
    private HsServiceFeign hsServiceFeign;
    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;
    @Resource
    private OutMedicalRecordMapper outMedicalRecordMapper;
    @Resource
    private OutMedicalRecordDiagnosisMapper outMedicalRecordDiagnosisMapper;


    /**
     *
     * 医保上传：个人自费与预结算走4201交易，医保结算走4301交易
     *
     * **/
    private void uploadHsFee(OutOrderPayment outOrderPayment, List<OutOrder> outOrderList) {
        LambdaQueryWrapper<AdmissionEntity> admissionQueryWrapper = Wrappers.lambdaQuery();
        admissionQueryWrapper.eq(outOrderPayment.getTenantId()!=null,AdmissionEntity::getTenantId,outOrderPayment.getTenantId());
        admissionQueryWrapper.eq(AdmissionEntity::getOutpatientNo,outOrderPayment.getOutpatientNo());
        AdmissionEntity admissionEntity=admissionMapper.selectOne(admissionQueryWrapper);
        if(admissionEntity==null){
            return;
        }
        List<String> prescriptionNos = outOrderList.stream()
                .filter(order -> isPrescriptionOrder(order.getOrderType()))
                .map(OutOrder::getPrescriptionNo)
                .distinct()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        List<String> registeredTraditionalNos = outOrderList.stream()
                .filter(order -> isTreatmentOrder(order.getOrderType()))
                .map(OutOrder::getPrescriptionNo)
                .distinct()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        /**
         * 获取门诊就诊费 主要获取就诊费金额
         * **/
        OutOrder outVisitOrder =new OutOrder();
        Integer naturalNumber = 0;
        for (OutOrder outOrder:outOrderList){
            if(!isPrescriptionOrder(outOrder.getOrderType())&&!isTreatmentOrder(outOrder.getOrderType())){
                naturalNumber++;
                outVisitOrder =outOrder;
            }
        }
        Map<String,List<HsCodeDto>> codeMap = new LinkedHashMap<>();
        List<OutPrescriptionDrug> dbPrescDrugs = new ArrayList<>();
        if (!prescriptionNos.isEmpty()){
            LambdaQueryWrapper<OutPrescriptionDrug> prescQuery = Wrappers.lambdaQuery();
            prescQuery.eq(outOrderPayment.getTenantId()!=null, OutPrescriptionDrug::getTenantId, outOrderPayment.getTenantId());
            prescQuery.eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
            prescQuery.in(OutPrescriptionDrug::getPrescriptionNo, prescriptionNos);
            List<OutPrescriptionDrug> prescDrugs = outPrescriptionDrugMapper.selectList(prescQuery);
            dbPrescDrugs = prescDrugs;
            Map<String, List<HsCodeDto>> collect = prescDrugs.stream()
                    .collect(Collectors.groupingBy(
                            OutPrescriptionDrug::getPrescriptionNo,
                            Collectors.mapping(prescDrug -> {
                                HsCodeDto hsCodeDto = new HsCodeDto();
                                hsCodeDto.setMedicalInsuranceCode(prescDrug.getMedicalInsuranceCode());
                                hsCodeDto.setMedicalInsuranceName(prescDrug.getMedicalInsuranceName());
                                hsCodeDto.setInternalCode(prescDrug.getInternalCode());
                                hsCodeDto.setInternalName(prescDrug.getDrugName());
                                hsCodeDto.setDoseUsage(prescDrug.getDrugUsage());
                                return hsCodeDto;
                            }, Collectors.toList())
                    ));
            codeMap.putAll(collect);
        }
        if (!registeredTraditionalNos.isEmpty()){
            //治疗单明细
            LambdaQueryWrapper<OutTreatmentDetails> treatmentQuery= Wrappers.lambdaQuery();
            treatmentQuery.eq(outOrderPayment.getTenantId()!=null, OutTreatmentDetails::getTenantId, outOrderPayment.getTenantId());
            treatmentQuery.in(OutTreatmentDetails::getOutTreatmentId,registeredTraditionalNos);
            List<OutTreatmentDetails> treatmentDetailsList = outTreatmentDetailsMapper.selectList(treatmentQuery);
            Map<String, List<HsCodeDto>> collect =treatmentDetailsList.stream()
                    .collect(Collectors.groupingBy(
                            treatment -> String.valueOf(treatment.getOutTreatmentId()),
                            Collectors.mapping(treatment -> {
                                HsCodeDto hsCodeDto=new HsCodeDto();
                                hsCodeDto.setMedicalInsuranceCode(treatment.getMedicalInsuranceCode());
                                hsCodeDto.setMedicalInsuranceName(treatment.getMedicalInsuranceName());
                                hsCodeDto.setInternalCode(treatment.getTreatmentCode());
                                hsCodeDto.setInternalName(treatment.getTreatmentName());
                                return hsCodeDto;
                            }, Collectors.toList())
                    ));
            codeMap.putAll(collect);
        }
        //遍历获取总条数
        for (Map.Entry<String, List<HsCodeDto>> outEntry : codeMap.entrySet()) {
            List<HsCodeDto> hsCodeDtos = outEntry.getValue();
            naturalNumber = naturalNumber+hsCodeDtos.size();
        }

        //个人自费与预结算
        if(SettlementMethodEnum.STATUS_SELF_FUNDED.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_PENDING_ACCOUNT.getValue().equals(outOrderPayment.getSettlementMethod())){
            PayHsUploadRequest payHsUploadRequest =new PayHsUploadRequest();
            payHsUploadRequest.setOpter_type("1");
            payHsUploadRequest.setOpter(String.valueOf(outOrderPayment.getCheckerId()));
            payHsUploadRequest.setOpter_name(outOrderPayment.getCheckerName());
            payHsUploadRequest.setTenantId(outOrderPayment.getTenantId());
            List<Feedetail> feedetailList =new ArrayList<>();
            for(OutOrder outOrder:outOrderList){
                //是否是处方或治疗费
                if(isPrescriptionOrder(outOrder.getOrderType())||isTreatmentOrder(outOrder.getOrderType())){
                    List<HsCodeDto> hsCodeDtos = Optional.ofNullable(codeMap.get(outOrder.getPrescriptionNo())).orElse(new ArrayList<>());
                    if(!hsCodeDtos.isEmpty()){
                        for (HsCodeDto hsCodeDto:hsCodeDtos){
                            Feedetail detail =new Feedetail();
                            detail =setCommcon(admissionEntity, codeMap.size()+naturalNumber, outOrderPayment, outOrder, detail);
                            detail.setMed_list_codg(hsCodeDto.getMedicalInsuranceCode());
                            detail.setMedins_list_codg(hsCodeDto.getInternalCode());
                            detail.setMedins_list_name(hsCodeDto.getInternalName());
                            detail.setProdname(hsCodeDto.getInternalName());
                            detail.setTcmdrug_used_way(hsCodeDto.getDoseUsage());
                            feedetailList.add(detail);
                        }
                    }
                }else{
                    Feedetail detail =new Feedetail();
                    detail =setCommcon(admissionEntity,  codeMap.size()+naturalNumber, outOrderPayment, outOrder, detail);
                    detail.setMed_list_codg("001101000010000-110100001");
                    detail.setMedins_list_codg("000001");
                    detail.setMedins_list_name("门诊挂号费");
                    detail.setProdname("门诊挂号费");
                    detail.setTcmdrug_used_way("门诊挂号费");
                    feedetailList.add(detail);
                }
            }
            payHsUploadRequest.setFeedetail(feedetailList);
            ResponseData responseData = hsServiceFeign.selfPatientDetailUpload(payHsUploadRequest);
            HsUploadLog hsUploadLog =new HsUploadLog();
            hsUploadLog.setHsUploadId(outOrderPayment.getPayOrderNo());
            hsUploadLog.setHsUploadType("4201");
            hsUploadLog.setTenantId(outOrderPayment.getTenantId());
            hsUploadLog.setCreateId(outOrderPayment.getCheckerId());
            hsUploadLog.setCreateName(outOrderPayment.getCheckerName());
            hsUploadLog.setCreateTime(new Date());
            hsUploadLog.setUpdateTime(new Date());
            hsUploadLog.setParam(JSONObject.toJSONString(payHsUploadRequest));
            hsUploadLog.setLogMessage(responseData.getMsg());
            hsUploadLog.setStatusCode(responseData.isSuccess()?1:0);
            hsServiceFeign.hsUploadLogSave(hsUploadLog);
            System.out.println();

        }else if(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN_OTHER.getValue().equals(outOrderPayment.getSettlementMethod())||
                SettlementMethodEnum.STATUS_MEDICARE_STTLE_OUT_PRVN_OTHER.getValue().equals(outOrderPayment.getSettlementMethod())){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            MedicalRecordRequest medicalRecordRequest=new MedicalRecordRequest();
            medicalRecordRequest.setOpter_type("1");
            medicalRecordRequest.setOpter(String.valueOf(outOrderPayment.getCheckerId()));
            medicalRecordRequest.setOpter_name(outOrderPayment.getCheckerName());
            medicalRecordRequest.setTenantId(outOrderPayment.getTenantId());
            //查询门诊病历资料
            LambdaQueryWrapper<OutMedicalRecord> outMedicalRecordQueryWrapper =Wrappers.lambdaQuery();
            outMedicalRecordQueryWrapper.eq(outOrderPayment.getTenantId()!=null, OutMedicalRecord::getTenantId, outOrderPayment.getTenantId());
            outMedicalRecordQueryWrapper.eq(OutMedicalRecord::getStatus,OutpatientDataStatusEnum.NORMAL.getValue());
            outMedicalRecordQueryWrapper.eq(OutMedicalRecord::getOutpatientNo,admissionEntity.getOutpatientNo());
            OutMedicalRecord outMedicalRecord=outMedicalRecordMapper.selectOne(outMedicalRecordQueryWrapper);

            if(outMedicalRecord!=null){
                List<Caseinfo> caseinfo=new ArrayList<>();
                Caseinfo lastCaseinfo =new Caseinfo();
                lastCaseinfo.setAlgs(outMedicalRecord.getAllergyHistoryText());
                lastCaseinfo.setChfcomp(outMedicalRecord.getChiefComplaint());
                lastCaseinfo.setDspo_opnn(outMedicalRecord.getHandleOpinion());
                lastCaseinfo.setDept_code(String.valueOf(admissionEntity.getDeptId()));
                lastCaseinfo.setDept_name(admissionEntity.getDeptName());
                String mdtrt_date = sdf.format(admissionEntity.getVisitTime());
                lastCaseinfo.setMdtrt_date(mdtrt_date);
                lastCaseinfo.setVali_flag("1");
                caseinfo.add(lastCaseinfo);
                medicalRecordRequest.setCaseinfo(caseinfo);
            }
            //门诊诊断资料
            LambdaQueryWrapper<OutMedicalRecordDiagnosis> outMedicalRecordDiagnosisQueryWrapper =Wrappers.lambdaQuery();
            outMedicalRecordDiagnosisQueryWrapper.eq(outOrderPayment.getTenantId()!=null, OutMedicalRecordDiagnosis::getTenantId, outOrderPayment.getTenantId());
            outMedicalRecordDiagnosisQueryWrapper.eq(OutMedicalRecordDiagnosis::getOutpatientNo,admissionEntity.getOutpatientNo());
            List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnosisList=outMedicalRecordDiagnosisMapper.selectList(outMedicalRecordDiagnosisQueryWrapper);
            List<DiseInfo> diseInfoList =new ArrayList<>();
            Integer mainDiag =0;
            for (OutMedicalRecordDiagnosis outMedicalRecordDiagnosis:outMedicalRecordDiagnosisList){
                mainDiag++;
                DiseInfo diseInfo =new DiseInfo();
                //全国医保代码
                diseInfo.setDiag_code(outMedicalRecordDiagnosis.getHsIcdCode());
                diseInfo.setDiag_name(outMedicalRecordDiagnosis.getHsDiagnosis());
                if(mainDiag==1){
                    //主诊断
                    diseInfo.setMaindiag_flag("1");
                }else{
                    //主诊断
                    diseInfo.setMaindiag_flag("0");
                }
                if(outMedicalRecordDiagnosis.getDiagnosticType()==1){
                    //中医诊断
                    diseInfo.setTcm_diag_flag("1");
                    //代码
                    diseInfo.setTcm_dise_code(outMedicalRecordDiagnosis.getHsIcdCode());
                    //名称
                    diseInfo.setTcm_dise_name(outMedicalRecordDiagnosis.getHsDiagnosis());
                }else{
                    //中医诊断
                    diseInfo.setTcm_diag_flag("0");
                }
                diseInfo.setVali_flag("1");
                diseInfoList.add(diseInfo);
            }
            medicalRecordRequest.setDiseInfo(diseInfoList);

            Rgstinfo rgstinfo  =new Rgstinfo();
            rgstinfo.setFstdiag_flag("0");
            rgstinfo.setMdtrt_flag("1");
            //就诊id
            rgstinfo.setMdtrt_id(outOrderPayment.getMdtrtId());
            //就诊流水号 自己定义
            rgstinfo.setMdtrt_sn(admissionEntity.getOutpatientNo());
            rgstinfo.setPsn_no(outOrderPayment.getPsnNo());
            //支付方式
            rgstinfo.setMedfee_paymtd_code(String.valueOf(outOrderPayment.getPaymentMethod()));
            rgstinfo.setRetnr_flag("0");
            String  rgst_retnr_time =sdf.format(admissionEntity.getCreateTime());
            rgstinfo.setRgst_retnr_time(rgst_retnr_time);
            //挂号费用
            rgstinfo.setRgst_serv_fee(outVisitOrder.getTotalAmount()==null?BigDecimal.ZERO:outVisitOrder.getTotalAmount().setScale(2, RoundingMode.HALF_UP));
            //门诊类型
            rgstinfo.setRgst_type_code("11");
            //普通挂号
            rgstinfo.setRgst_way_code("11");
            rgstinfo.setVali_flag("1");
            medicalRecordRequest.setRgstinfo(rgstinfo);
            if(!dbPrescDrugs.isEmpty()){
                List<RxInfo> rxInfoList =new ArrayList<>();
                for (OutPrescriptionDrug dbPrescDrug:dbPrescDrugs){
                    RxInfo rxInfo =new RxInfo();
                    rxInfo.setBas_medn_flag("1");
                    rxInfo.setDrug_dosform(dbPrescDrug.getDosageForm());
                    rxInfo.setDrug_spec(dbPrescDrug.getSpecification());
                    rxInfo.setRx_no(dbPrescDrug.getPrescriptionNo());
                    rxInfo.setVali_flag("1");
                    rxInfo.setRx_item_type_code(dbPrescDrug.getInternalCode());
                    rxInfo.setRx_item_type_name(dbPrescDrug.getDrugName());
                    rxInfo.setMedc_days(dbPrescDrug.getMedicationDays());
                    rxInfoList.add(rxInfo);
                }
                medicalRecordRequest.setRxInfo(rxInfoList);
            }

            ResponseData responseData = hsServiceFeign.outTreatRecord(medicalRecordRequest);
            HsUploadLog hsUploadLog =new HsUploadLog();
            hsUploadLog.setHsUploadId(outOrderPayment.getSetlId());
            hsUploadLog.setHsUploadType("4301");
            hsUploadLog.setTenantId(outOrderPayment.getTenantId());
            hsUploadLog.setCreateId(outOrderPayment.getCheckerId());
            hsUploadLog.setCreateName(outOrderPayment.getCheckerName());
            hsUploadLog.setCreateTime(new Date());
            hsUploadLog.setUpdateTime(new Date());
            hsUploadLog.setParam(JSONObject.toJSONString(medicalRecordRequest));
            hsUploadLog.setLogMessage(responseData.getMsg());
            hsUploadLog.setStatusCode(responseData.isSuccess()?1:0);
            hsServiceFeign.hsUploadLogSave(hsUploadLog);
            System.out.println();
        }
    }

    private Feedetail setCommcon(AdmissionEntity admissionEntity, Integer naturalNumber, OutOrderPayment outOrderPayment,OutOrder outOrder,Feedetail detail){
        detail.setPsn_name(admissionEntity.getPatientName());
        detail.setBilg_dept_codg(String.valueOf(admissionEntity.getDeptId()));
        detail.setBilg_dept_name(admissionEntity.getDeptName());
        detail.setBilg_dr_codg(String.valueOf(admissionEntity.getDoctorId()));
        detail.setBilg_dr_name(admissionEntity.getDoctorName());
        //对照科室
        detail.setAcord_dept_codg(String.valueOf(admissionEntity.getDeptId()));
        detail.setAcord_dept_name(admissionEntity.getDeptName());
        detail.setOrders_dr_code(String.valueOf(admissionEntity.getDoctorId()));
        detail.setOrders_dr_name(admissionEntity.getDoctorName());
        //人员证件类型
        detail.setPsn_cert_type("1");
        detail.setCertno(admissionEntity.getPatientCardNo());
        //划价收费交易流水号
        detail.setChrg_bchno(outOrderPayment.getPayOrderNo());
        //收费单据号 payOrderNo
        detail.setFeedetl_sn(outOrderPayment.getPayOrderNo());
        //数量
        detail.setCnt(BigDecimal.valueOf(naturalNumber));
        //金额
        detail.setDet_item_fee_sumamt(outOrderPayment.getTotalAmount()!=null?outOrderPayment.getTotalAmount().setScale(2, RoundingMode.HALF_UP):BigDecimal.ZERO);
        //价格
        detail.setPric(outOrder.getTotalAmount()!=null?outOrder.getTotalAmount().setScale(2, RoundingMode.HALF_UP):BigDecimal.ZERO);
        //出院带药标志
        detail.setDscg_tkdrug_flag("0");
        //外检标志
        detail.setEtip_flag("0");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fee_ocur_time = sdf.format(outOrderPayment.getPaymentTime());
        //费用发生时间
        detail.setFee_ocur_time(fee_ocur_time);
        //门诊号
        detail.setIpt_otp_no(admissionEntity.getOutpatientNo());
        detail.setMdtrt_sn(admissionEntity.getOutpatientNo());
        //医疗收费项目类别
        String orderType =outOrder.getOrderType();
        String s = Optional.ofNullable(HsOrderTypeEnum.getHsValue(orderType))
                .map(HsOrderTypeEnum::getHsValue)
                .orElse(null);
        detail.setMed_chrgitm_type(s);
        //医疗类别
        detail.setMed_type("11");
        return detail;
    }

    private boolean isPrescriptionOrder(String orderType) {
        return OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(orderType) ||
                OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(orderType) ||
                OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(orderType);
    }


}
