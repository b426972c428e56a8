/*
 * Sends outpatient prescriptions to an insurance service and to an external HTTP receiver, cancels
 * such uploads, and creates quick prescriptions from caller-supplied drug lists. uploadChk
 * collects the prescription, the patient's insurance records, the doctor and the drug details,
 * then registers the visit, fees and diagnoses through hsAdmUpload. It copies the returned person
 * and visit ids onto the same DTO and hands that DTO to push, which posts the prescription JSON to
 * url plus a fixed path. undoPush posts a cancel request to url2 instead. fastPrescription
 * registers a free visit, then inserts a prescription and its drug rows in one transaction. The
 * class holds no mutable state of its own; the DTO passed from uploadChk to push carries the
 * values between the two steps.
 */
package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.admission.QuickTreatementDto;
import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.FastPrescriptionDto;
import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.HsPrescriptionUploadDto;
import com.eltavel.outpatient.api.dto.order.HsPreparePayDto;
import com.eltavel.outpatient.api.dto.patient.HsPatientInfoDto;
import com.eltavel.outpatient.api.enums.DeptEnum;
import com.eltavel.outpatient.api.enums.InsurancePrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.OrderSettleTypeEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.hsModel.request.DiseinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.MdtrtinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegPayInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegistrationRequest;
import com.eltavel.outpatient.api.hsModel.request.UploadInfoDetailRequest;
import com.eltavel.outpatient.api.hsModel.respones.Datavo;
import com.eltavel.outpatient.api.hsModel.respones.Insuinfo;
import com.eltavel.outpatient.api.model.OutIcdItem;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.DiseInfoEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.HiRxnoEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.HsPrescriptionUploadEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.MdtrtInfoEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.RxDrugDetailEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.HttpUtils;
import com.eltavel.outpatient.api.util.RandomCodeUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.admission.AdmissionPatientVo;
import com.eltavel.outpatient.api.vo.patient.HsPatientInfoVo;
import com.eltavel.outpatient.data.repository.OutIcdItemMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.service.AdmissionService;
import com.eltavel.outpatient.web.service.HsPrescriptionUploadService;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.PatientService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Spring service bean; every dependency below is injected and never reassigned, so one instance
 * serves all callers.
 */
@Service
public class HsPrescriptionUploadServiceImpl implements HsPrescriptionUploadService {

    private static final Logger log = LoggerFactory.getLogger(HsPrescriptionUploadServiceImpl.class);


    @Autowired
    @Lazy
    private AdmissionService admissionService;
    @Autowired
    private OutPrescriptionMapper prescriptionMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;
    @Autowired
    private OutIcdItemMapper outIcdItemMapper;

    @Autowired
    private PatientService patientService;
    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;
    /**
     * Remote insurance client; hsAdmUpload is the only call made on it here, and it returns the
     * psn_no and mdtrt_id that push later forwards.
     */
    @Autowired
    private HsServiceFeign hsServiceFeign;
    /**
     * Remote system-data client used for doctor, drug and dictionary lookups; every lookup here
     * passes a tenant id or an entity id.
     */
    @Autowired
    private SysServiceFeign sysServiceFeign;
    /**
     * Sent under the "keys" entry of both the push payload and the cancel payload.
     */
    private final String keys="YOUR_PUSH_KEYS";


    /**
     * Base address for the prescription push; push appends uploadChk to it.
     */
    @Value(value = "${center.url}")
    private String url;
    /**
     * Base address for the cancel request; undoPush appends rxUndo to it, so pushes and cancels
     * can go to different hosts.
     */
    @Value(value = "${center.url2}")
    private String url2;
    /**
     * Path appended to url in push; the field name matches the public method uploadChk, but here
     * it is only a URL fragment.
     */
    private final String uploadChk="/receiverPr/prData";

    /**
     * Path appended to url2 in undoPush.
     */
    private final String rxUndo="/push/rxUndo";




    /**
     * Runs the full upload. It validates the request, picks the patient's active insurance record
     * with the largest balance, and builds one fee line per drug of the prescription's order. It
     * sends registration, visit info, fee lines and diagnoses in a single hsAdmUpload call, copies
     * the returned ids onto dto, derives the settlement type, and ends by calling push with that
     * same dto. Any failed check returns an error before anything is sent; a failure inside push
     * is returned unchanged. The method mutates dto, so callers should not reuse it afterwards.
     */
    @Override
    public ResponseData uploadChk(HsPrescriptionUploadDto dto) {
        //根据门诊号查询处方单号
        if(StringUtil.isNotBlank(dto.getOutpatientNo())){
            List<OutPrescription> outPrescriptionList=prescriptionMapper.selectList(Wrappers.<OutPrescription>lambdaQuery()
                    .eq(OutPrescription::getOutpatientNo, dto.getOutpatientNo())
                    .eq(OutPrescription::getPrescriptionStatus,PrescriptionStatusEnum.STATUS_NORMAL.getValue())
                    .orderByDesc(OutPrescription::getCreateTime));
            if(outPrescriptionList.isEmpty()){
                return ResponseData.error("处方不存在!");
            }
            dto.setPrescriptionNo(outPrescriptionList.get(0).getPrescriptionNo());
        }

        // Source type "2" requires both store and druggist code/name here; push later writes those
        // four values into the payload and uses the druggist code as org and store code.
        String sourceTypes=dto.getSourceTypes();
        if(StringUtils.isNotBlank(sourceTypes)){
            if("2".equals(sourceTypes)){
                String patientsShopNumber=dto.getPatientsShopNumber();
                String patientsShopName=dto.getPatientsShopName();
                String druggistcode=dto.getDruggistCode();
                String druggistName=dto.getDruggistName();
                if(StringUtils.isBlank(patientsShopName)||StringUtils.isBlank(patientsShopNumber)){
                    return ResponseData.error("门店编码/门店名称不能为空！");
                }
                if(StringUtils.isBlank(druggistcode)||StringUtils.isBlank(druggistName)){
                    return ResponseData.error("药商编码/药商名称不能为空！");
                }

            }
        }


        // This row supplies the diagnosis code and name strings, the certificate number,
        // outpatient number, doctor id and visit time used throughout the rest of the method.
        HsPrescriptionUploadEntity data = prescriptionMapper.queryUploadParam(dto);
        if (data == null) {
            return ResponseData.error("处方不存在!");
        }

        // Only the first visit-info row is used, for the registration's department and doctor
        // fields; the query must return at least one row or get(0) throws.
        List<MdtrtInfoEntity> mdtrtInfoEntities = prescriptionMapper.queryMdtrtInfoEntity(dto);
        MdtrtInfoEntity mdtrtInfoEntity = mdtrtInfoEntities.get(0);
        dto.setDiagName(data.getDiagName());
        dto.setDiagCode(data.getDiagCode());
        // The certificate type "02" here is the same literal used later for the pay DTO, so the
        // patient lookup and the registration agree on it.
        HsPatientInfoDto hsPatientInfoDto = new HsPatientInfoDto();
        hsPatientInfoDto.setMdtrtCertNo(data.getMdtrtCertNo());
        hsPatientInfoDto.setMdtrtCertType("02");
        hsPatientInfoDto.setMedType(dto.getMedType());
        hsPatientInfoDto.setOutpatientNo(data.getOutpatientNo());
        hsPatientInfoDto.setTenantId(dto.getTenantId());
        ResponseData<HsPatientInfoVo> hsPatientInfoVoResponseData = patientService.queryPatientInfoByEcCode(hsPatientInfoDto);
        // The response data is read without a success check, so a failed lookup shows up as an
        // exception on the next line rather than as an error response.
        HsPatientInfoVo hsPatientInfoVo = hsPatientInfoVoResponseData.getData();
        List<Insuinfo> insuinfoList = hsPatientInfoVo.getInsuinfo();
        Insuinfo insuinfo = new Insuinfo();
        // Keeps, among records whose psn_insu_stas is "1", the one with the highest balance; the
        // first match is taken because the placeholder's balance starts null. Example: balances
        // "10.50" then "200" gives the "200" record, whose insutype and insuplc_admdvs are used
        // below.
        for (Insuinfo item : insuinfoList) {
            String psnInsuStas = item.getPsn_insu_stas();
            if (psnInsuStas.equals("1")) {
                String balc = item.getBalc();
                if (insuinfo.getBalc()==null) {
                    insuinfo = item;
                }else {
                    String balc1 = insuinfo.getBalc();
                    //判断大小
                    if (new BigDecimal(balc).compareTo(new BigDecimal(balc1))>0) {
                        insuinfo = item;
                    }
                }
            }
        }
        // If no record had status "1", insuinfo is still the empty placeholder with a null status,
        // so this is the not-insured exit.
        if(insuinfo.getPsn_insu_stas()==null){
            return ResponseData.error("患者不在正常参保状态！");
        }
        // Diagnosis codes and names arrive as comma-joined strings; only element 0 of each is used
        // as the main diagnosis. For example "J06.9,R50.9" gives "J06.9".
        String diagCode = data.getDiagCode();
        String[] diagCodeArr = diagCode.split(",");
        String diagName = data.getDiagName();
        String[] diagNameArr = diagName.split(",");
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(data.getDocId());
        // newDoctorById is only a gate and its data is not used; the department, user name and
        // hsCode all come from the second doctorById call.
        ResponseData<?> newSysDoctorIdVoResponseData = sysServiceFeign.newDoctorById(sysDoctorDto);
        if(Objects.isNull(newSysDoctorIdVoResponseData)||!newSysDoctorIdVoResponseData.isSuccess()){
            return ResponseData.error("查询医生信息失败");
        }
        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        if(Objects.isNull(sysDoctorIdVoResponseData)||!sysDoctorIdVoResponseData.isSuccess()){
            return ResponseData.error("查询医生信息失败"+JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
        // hsCode is required because it becomes bilg_dr_codg on every fee line and dise_dor_no on
        // every diagnosis.
        if(Objects.isNull(sysDoctorIdVo.getHsCode())||"".equals(sysDoctorIdVo.getHsCode())){
            return ResponseData.error("查询医生贯标码失败，请完善医生信息！");
        }
        List<UploadInfoDetailRequest> uploadInfoDetailRequestList = new ArrayList<>();
        // This order is matched by tenant and prescription number, and its payOrderNo becomes the
        // charge batch number on every fee line; MyBatis-Plus selectOne throws if more than one
        // row matches.
        OutOrder outOrder1 = outOrderMapper.selectOne(Wrappers.<OutOrder>lambdaQuery()
                .eq(OutOrder::getTenantId, dto.getTenantId())
                .eq(OutOrder::getPrescriptionNo, dto.getPrescriptionNo()));
        Integer settleTypeCode = 0;
        // The list only ever holds this single order number, so the loop below runs once; the same
        // list is also set as the pay DTO's order list.
        List<String> orderNos=new ArrayList<>();
        orderNos.add(outOrder1.getOrderNo());
        for (String orderNo : orderNos) {
            //根据处方单号和订单编号等拼装明细
            QueryWrapper<OutOrder> query = new QueryWrapper<>();
            query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
            query.eq("order_no", orderNo);
            OutOrder outOrder = outOrderMapper.selectOne(query);
            // Only these three order types produce fee lines; for any other type the detail list
            // stays empty and settleTypeCode keeps its initial 0.
            if (OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS.getValue().equals(outOrder.getOrderType())
                    || OrderTypeEnum.REGISTERED_TRADITIONAL_ORDERS.getValue().equals(outOrder.getOrderType())
                    || OrderTypeEnum.REGISTERED_CHINESE_PATENT_DRUG_ORDERS.getValue().equals(outOrder.getOrderType())) {

                QueryWrapper<OutPrescriptionDrug> queryDrugWrapper = new QueryWrapper<>();
                queryDrugWrapper.eq("status",OutpatientDataStatusEnum.NORMAL.getValue());
                queryDrugWrapper.eq("prescription_no",outOrder.getPrescriptionNo());
                List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryDrugWrapper);
                // The order's settle type decides the hiFeesetlType computed near the end of the
                // method.
                settleTypeCode = outOrder.getSettleTypeCode();
                for (int i = 0; i < outPrescriptionDrugs.size(); i++) {
                    OutPrescriptionDrug drug = outPrescriptionDrugs.get(i);
                    UploadInfoDetailRequest uploadInfoDetailRequest = new UploadInfoDetailRequest();
                    uploadInfoDetailRequest.setChrg_bchno(outOrder1.getPayOrderNo());
                    // Each fee line gets a serial number made of the pay order number, an
                    // underscore and six random characters, so lines from one order differ only in
                    // that suffix.
                    String feedetl_sn = outOrder1.getPayOrderNo() + '_' + RandomCodeUtils.sixRandom();
                    uploadInfoDetailRequest.setFeedetl_sn(feedetl_sn);
                    uploadInfoDetailRequest.setPsn_no(hsPatientInfoVo.getPsnNo());
                    uploadInfoDetailRequest.setDise_codg(diagCodeArr[0]);
                    uploadInfoDetailRequest.setRxno(drug.getPrescriptionNo());
                    uploadInfoDetailRequest.setRx_circ_flag("0");
                    uploadInfoDetailRequest.setFee_ocur_time(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    uploadInfoDetailRequest.setMed_list_codg(drug.getMedicalInsuranceCode());
                    // The institution's list code falls back to the drug number when the
                    // prescription drug has no internal code.
                    uploadInfoDetailRequest.setMedins_list_codg(Objects.isNull(drug.getInternalCode())?drug.getDrugNo():drug.getInternalCode());
                    uploadInfoDetailRequest.setDet_item_fee_sumamt(drug.getTotalDrugAmount().toString());
                    uploadInfoDetailRequest.setCnt(String.valueOf(drug.getQuantity()));
                    uploadInfoDetailRequest.setPric(String.valueOf(drug.getDrugPriceAmount()));
                    SysDrugEntity sysDrugEntity = new SysDrugEntity();
                    sysDrugEntity.setId(drug.getDrugNo());
                    // newDrugIdDetails acts as a gate: a null or error response aborts the whole
                    // upload and names the drug.
                    ResponseData<?> newSysDrugEntityResponseData = sysServiceFeign.newDrugIdDetails(sysDrugEntity,dto.getTenantId());
                    if(Objects.isNull(newSysDrugEntityResponseData)||newSysDrugEntityResponseData.isError()){
                        return ResponseData.error("当前："+drug.getDrugName()+" 药品未启用");
                    }
                    // When the full drug record is available, count and unit price are restated in
                    // the smallest pack unit and the insurance code is replaced by the system's.
                    // Example: pack spec 10, quantity 2, price 35.00 gives cnt 20 and pric
                    // 3.500000 (six decimals, HALF_UP). If this call fails, the values set above
                    // from the prescription drug stay as they are. A pack spec of zero makes the
                    // divide throw.
                    ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity,dto.getTenantId());
                    if(!Objects.isNull(sysDrugEntityResponseData)&&sysDrugEntityResponseData.isSuccess()){
                        SysDrugEntity result = sysDrugEntityResponseData.getData();
                        BigDecimal packSpecification = new BigDecimal(result.getPackSpecification());
                        uploadInfoDetailRequest.setCnt(String.valueOf(packSpecification.multiply(drug.getQuantity())));
                        uploadInfoDetailRequest.setMed_list_codg(result.getMedicalInsuranceCode());
                        uploadInfoDetailRequest.setPric(String.valueOf(drug.getDrugPriceAmount().divide(packSpecification, 6, RoundingMode.HALF_UP)));
                    }
                    uploadInfoDetailRequest.setPrd_days(String.valueOf(drug.getMedicationDays()));
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getHsCode());
                    uploadInfoDetailRequest.setBilg_dr_name(sysDoctorIdVo.getUserName());
                    uploadInfoDetailRequest.setBilg_dept_codg(sysDoctorIdVo.getDepartmentId());
                    uploadInfoDetailRequest.setBilg_dept_name(sysDoctorIdVo.getDepartmentName());
                    uploadInfoDetailRequest.setBilg_dr_codg(sysDoctorIdVo.getHsCode());
                    // Orders settled as HS_SELF always send approval flag "2"; every other order
                    // passes on the drug's own insurance audit flag.
                    String insuranceAuditFlag = OrderSettleTypeEnum.HS_SELF.getCode().equals(outOrder.getSettleTypeCode())? "2":drug.getMedicalInsuranceAuditFlag();
                    uploadInfoDetailRequest.setHosp_appr_flag(insuranceAuditFlag);
                    uploadInfoDetailRequestList.add(uploadInfoDetailRequest);
                }
            }
        }
        // This DTO is only read back through its getters to fill the registration and visit
        // requests below; within this method it is not passed to any remote call.
        HsPreparePayDto hsPreparePayDto = new HsPreparePayDto();

        hsPreparePayDto.setAcctUsedFlag("1");
        hsPreparePayDto.setCardNo(data.getMdtrtCertNo());
        hsPreparePayDto.setCardSn("");
        hsPreparePayDto.setInsuplcAdmdvs(hsPatientInfoVo.getInsuplcAdmdvs());
        hsPreparePayDto.setInsutype(insuinfo.getInsutype());
        hsPreparePayDto.setMdtrtCertNo(data.getMdtrtCertNo());
        hsPreparePayDto.setMdtrtCertType("02");
        hsPreparePayDto.setMedType(dto.getMedType());
        hsPreparePayDto.setOrderNoList(orderNos);
        hsPreparePayDto.setPatientName(hsPatientInfoVo.getPsnName());
        hsPreparePayDto.setPayOrderName("示例健康服务机构");
        hsPreparePayDto.setPsnCertType("01");
        hsPreparePayDto.setPsnNo(hsPatientInfoVo.getPsnNo());
        hsPreparePayDto.setPsnSetlway("01");
        hsPreparePayDto.setPsnType("11");
        hsPreparePayDto.setSettlementMethod(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue());
        hsPreparePayDto.setOutpatientNo(data.getOutpatientNo());
        hsPreparePayDto.setTenantId(dto.getTenantId());
        //挂号接口
        RegistrationRequest registrationRequest = new RegistrationRequest();
        registrationRequest.setCard_sn("");
        registrationRequest.setCertno(hsPreparePayDto.getCardNo());
        registrationRequest.setPsn_cert_type(hsPreparePayDto.getPsnCertType());
        registrationRequest.setMdtrt_cert_no(hsPreparePayDto.getMdtrtCertNo());
        registrationRequest.setMdtrt_cert_type(hsPreparePayDto.getMdtrtCertType());
        registrationRequest.setIpt_otp_no(hsPreparePayDto.getOutpatientNo());
        registrationRequest.setPsn_no(hsPatientInfoVo.getPsnNo());
        registrationRequest.setBegntime(DateUtils.dateFormat(data.getVisitTime(),"yyyy-MM-dd HH:mm:ss"));
        registrationRequest.setDept_name(mdtrtInfoEntity.getDrDeptName());
        registrationRequest.setDept_code(mdtrtInfoEntity.getDrDeptCode());
        registrationRequest.setAtddr_no(mdtrtInfoEntity.getDrCode());
        registrationRequest.setDr_name(mdtrtInfoEntity.getPrscDrName());
        registrationRequest.setCaty("A03");

        //门诊接口

        MdtrtinfoRequest mdtrtinfo = new MdtrtinfoRequest();
        mdtrtinfo.setDise_codg(diagCodeArr[0]);
        mdtrtinfo.setDise_name(diagNameArr[0]);
        mdtrtinfo.setPsn_no(hsPreparePayDto.getPsnNo());
        mdtrtinfo.setMed_type(hsPreparePayDto.getMedType());

        // The admission's update time becomes every diagnosis' diag_time; admission is only used
        // inside the loop, so with no diagnoses it is never read.
        AdmissionEntity admission = admissionService.queryAdmissionByOutpatientNo(data.getOutpatientNo(), hsPreparePayDto.getTenantId());
        //诊断接口
        List<DiseinfoRequest> diseinfo = new ArrayList<>();
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses =  outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosisByOutpatientNo(dto.getTenantId(),data.getOutpatientNo());
        for (int i = 0; i <outMedicalRecordDiagnoses.size() ; i++) {
            OutMedicalRecordDiagnosis outMedicalRecordDiagnosis = outMedicalRecordDiagnoses.get(i);
            DiseinfoRequest diseinfoRequest = new DiseinfoRequest();
            // Sort numbers start at "2" (i = 0 gives "2", i = 1 gives "3"); type "3" is sent when
            // diagnosticType is 2 and "1" otherwise.
            diseinfoRequest.setDiag_srt_no(i+2+"");
            diseinfoRequest.setDiag_type(Objects.equals(2, outMedicalRecordDiagnosis.getDiagnosticType())?"3":"1");
            // Without an insurance ICD code, the code and name come from the normal-status
            // OutIcdItem matching the local ICD code; that item must exist or the next line
            // throws.
            if(Objects.isNull(outMedicalRecordDiagnosis.getHsIcdCode())){
                //医疗code
                QueryWrapper<OutIcdItem> query = new QueryWrapper<>();
                query.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
                query.eq("icd_code", outMedicalRecordDiagnosis.getIcdCode());
                OutIcdItem outIcdItem = outIcdItemMapper.selectOne(query);
                diseinfoRequest.setDiag_code(outIcdItem.getMedicalCode());
                diseinfoRequest.setDiag_name(outIcdItem.getMedicalName());
            }else {
                diseinfoRequest.setDiag_code(outMedicalRecordDiagnosis.getHsIcdCode());
                diseinfoRequest.setDiag_name(outMedicalRecordDiagnosis.getHsDiagnosis());
            }
            diseinfoRequest.setDiag_dept(sysDoctorIdVo.getDepartmentName());
            diseinfoRequest.setDise_dor_name(sysDoctorIdVo.getUserName());
            diseinfoRequest.setDiag_time(DateUtils.dateFormat(admission.getUpdateTime(),"yyyy-MM-dd HH:mm:ss"));
            diseinfoRequest.setVali_flag("1");
            diseinfoRequest.setDise_dor_no(sysDoctorIdVo.getHsCode());
            diseinfo.add(diseinfoRequest);
        }
        // One request carries registration, visit info, fee lines and diagnoses, so a single
        // hsAdmUpload call covers all four.
        RegPayInfoRequest regPayInfoRequest = new RegPayInfoRequest();

        regPayInfoRequest.setInsutype(insuinfo.getInsutype());
        regPayInfoRequest.setCard_sn("");
        regPayInfoRequest.setPsn_setlway("01");
        regPayInfoRequest.setAcct_used_flag("1");
        regPayInfoRequest.setInsuplc_admdvs(insuinfo.getInsuplc_admdvs());
        regPayInfoRequest.setRegistrationRequest(registrationRequest);
        regPayInfoRequest.setMdtrtinfo(mdtrtinfo);
        regPayInfoRequest.setUploadInfoDetailRequest(uploadInfoDetailRequestList);
        regPayInfoRequest.setDiseinfo(diseinfo);
        regPayInfoRequest.setTenantId(dto.getTenantId());
        regPayInfoRequest.setSign_no(dto.getSignNo());


        ResponseData<Datavo> datavoResponseData = hsServiceFeign.hsAdmUpload(regPayInfoRequest);
        // Any null response, failure flag or missing data stops the flow before push, and the
        // message includes the response serialized as JSON.
        if(Objects.isNull(datavoResponseData)||!datavoResponseData.isSuccess()||Objects.isNull(datavoResponseData.getData())){
            return ResponseData.error("医保挂号信息上传失败"+JSONObject.toJSONString(datavoResponseData));
        }
        Datavo datavo = datavoResponseData.getData();
        //获取参数
        dto.setPsnNo(datavo.getPsn_no());
        dto.setPsnCertType(registrationRequest.getPsn_cert_type());
        dto.setInsuplcAdmdvs(insuinfo.getInsuplc_admdvs());
        dto.setMdtrtId(datavo.getMdtrt_id());
        dto.setCertno(registrationRequest.getCertno());
        dto.setMdtrtCertNo(registrationRequest.getMdtrt_cert_no());
        dto.setMdtrtCertType(registrationRequest.getMdtrt_cert_type());
        dto.setBegntime(registrationRequest.getBegntime());

        //判断结算方式
        Integer hiFeesetlType = -1;
        String hiFeesetlName = "";
        if(settleTypeCode==null||OrderSettleTypeEnum.CASH_SELF.getCode().equals(settleTypeCode)){
            hiFeesetlType = 0;
            hiFeesetlName = "非医疗保险结算";
        }else {
            String insuplcAdmdvs = insuinfo.getInsuplc_admdvs();
            String[] admdvsArr = {"360100","360102","360103","360104","360105","360111","360112","360113","360121","360123","360124","360140","360141","360151","360199"};
            List<String> admdvsList = Arrays.asList(admdvsArr);
            if(admdvsList.contains(insuplcAdmdvs)){
                hiFeesetlType = 1;
                hiFeesetlName = "本地医疗保险结算";
            }else {
                hiFeesetlType = 2;
                hiFeesetlName = "异地医疗保险结算";
            }
        }
        dto.setHiFeesetlType(hiFeesetlType+"");
        dto.setHiFeesetlName(hiFeesetlName);
        // The upload result is whatever push returns, so a failed push after a successful
        // hsAdmUpload is reported as an error even though the registration was already sent.
        return push(dto);
    }

    @Override
    public ResponseData rxUndo(HsPrescriptionUploadDto dto) {
        return undoPush(dto);
    }

    /**
     * Cancels a pushed prescription. The lookup row for the given hiRxno is posted to url2 plus
     * rxUndo together with the keys. A JSON "code" of "200" means success; anything else gives a
     * fixed error. An IOException from the post is rethrown unchecked.
     */
    public ResponseData undoPush(HsPrescriptionUploadDto dto){
        Map<String, Object> param = new HashMap<>();

        param.put("keys", keys);

        // The hiRxno is reused as the prescription number for the lookup and as hospRxno in the
        // payload; the query must return a row or the next line throws.
        dto.setPrescriptionNo(dto.getHiRxno());
        HiRxnoEntity data = prescriptionMapper.queryHiRxnoEntity(dto);
        data.setHospRxno(dto.getHiRxno());
        param.put("data", data);
        String jsonString = JSON.toJSONString(param);

        String code="";
        try {
            String s = HttpUtils.doPost(url2+rxUndo, jsonString, Consts.UTF_8.name(), ContentType.APPLICATION_JSON.getMimeType());
            JSONObject jsonObject=JSONObject.parseObject(s);
            code=jsonObject.get("code").toString();
            System.out.println(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(!"200".equals(code)){
            return ResponseData.error("处方医保信息撤销失败");
        }
        return ResponseData.success();
    }


    /**
     * Builds and posts the prescription payload. It expects dto to already carry the diagnosis
     * strings, psnNo, mdtrtId, cert fields, begntime and settlement type, as set in uploadChk;
     * calling it directly without them fails on the diagnosis split or sends empty fields. Success
     * depends only on the receiver returning code "200", and otherwise the receiver's msg is
     * returned as the error.
     */
    public ResponseData push(HsPrescriptionUploadDto dto) {
        Map<String, Object> param = new HashMap<>();

        param.put("keys", keys);
        String diagCode = dto.getDiagCode();
        String[] diagCodeArr = diagCode.split(",");
        String diagName = dto.getDiagName();
        String[] diagNameArr = diagName.split(",");
        String insuplcAdmdvs = dto.getInsuplcAdmdvs();
        String storeCode=dto.getDruggistCode();
        HsPrescriptionUploadEntity data = prescriptionMapper.queryHsPrescriptionUploadEntity(dto);
        if (data == null) {
            return ResponseData.error("处方不存在!");
        }

        String sourceTypes=dto.getSourceTypes();
        if(StringUtils.isNotBlank(sourceTypes)){
            // For source type "2" the store and druggist fields from the request replace those
            // from the query, and the druggist code and name also fill the org code and name.
            if("2".equals(sourceTypes)){
                data.setPatientsShopNumber(dto.getPatientsShopNumber());
                data.setPatientsShopName(dto.getPatientsShopName());
                data.setDruggistcode(dto.getDruggistCode());
                data.setDruggistName(dto.getDruggistName());
                data.setOrgCode(dto.getDruggistCode());
                data.setOrgName(dto.getDruggistName());

            }
        }

        data.setHiFeesetlType(dto.getHiFeesetlType());
        data.setHiFeesetlName(dto.getHiFeesetlName());
        data.setSourceTypes(dto.getSourceTypes());
        // The store code is only overwritten when a druggist code was supplied, so otherwise the
        // value from the query stays.
        if(StringUtils.isNotBlank(storeCode)){
            data.setStoreCode(storeCode);
        }

        data.setInsuPlcNo(insuplcAdmdvs);

        String shenFangSignUrl = dto.getShenFangSignUrl();
        String kaiFangSignUrl = dto.getKaiFangSignUrl();
        // Blank signature URLs are replaced by the literal "test1", so these two fields are never
        // empty in the payload.
        data.setShenFangSignUrl(StringUtil.isBlank(shenFangSignUrl)?"test1":shenFangSignUrl);
        data.setKaiFangSignUrl(StringUtil.isBlank(kaiFangSignUrl)?"test1":kaiFangSignUrl);

        List<RxDrugDetailEntity> rxDrugDetailEntities = prescriptionMapper.queryRxDrugDetailEntity(dto);

        List<MdtrtInfoEntity> mdtrtInfoEntities = prescriptionMapper.queryMdtrtInfoEntity(dto);
        // Every visit row is filled with the main diagnosis and the ids from uploadChk, but only
        // row 0 is attached to the payload below; an empty list makes that get(0) throw.
        for (int i = 0; i < mdtrtInfoEntities.size(); i++) {
            MdtrtInfoEntity item = mdtrtInfoEntities.get(i);
            item.setMaindiagCode(dto.getDiagCode().split(",")[0]);
            item.setMaindiagName(dto.getDiagName().split(",")[0]);
            item.setMdtrtId(dto.getMdtrtId());
            item.setMedType(dto.getMedType());
            item.setPsnNo(dto.getPsnNo());
            item.setPsnCertType(dto.getPsnCertType());
            item.setCertno(dto.getCertno());
            item.setInsuplcAdmdvs(dto.getInsuplcAdmdvs());
            String drDeptName = item.getDrDeptName();
            // Category, doctor department code and prescribing department code all get the same
            // value, looked up from the doctor's department name through DeptEnum.
            item.setCaty(DeptEnum.deptA01.getCodeByDept(drDeptName));
            item.setDrDeptCode(DeptEnum.deptA01.getCodeByDept(drDeptName));
            item.setPrscDeptCode(DeptEnum.deptA01.getCodeByDept(drDeptName));
            item.setMdtrtTime(dto.getBegntime());
            item.setHiFeesetlType(dto.getHiFeesetlType());
            item.setHiFeesetlName(dto.getHiFeesetlName());
        }
        List<DiseInfoEntity> diseInfoEntities = prescriptionMapper.queryDiseInfoEntity(dto);

        // Every diagnosis row is overwritten with the main diagnosis code and name and the
        // registration time, so all rows in the payload carry the same diagnosis.
        for (DiseInfoEntity item :
                diseInfoEntities) {
            String diagDept = item.getDiagDept();
            item.setDiagDeptCode(DeptEnum.deptA01.getCodeByDept(diagDept));
            item.setDiagCode(diagCodeArr[0]);
            item.setDiagName(diagNameArr[0]);
            item.setDiagTime(dto.getBegntime());
        }
        data.setRxdrugdetail(rxDrugDetailEntities);
        data.setMdtrtinfo(mdtrtInfoEntities.get(0));
        data.setDiseinfo(diseInfoEntities);
        data.setInsuPlcNo(dto.getInsuplcAdmdvs());
        data.setRegTime(dto.getBegntime());
        // The pharmacist identity, department, title and certificate fields are fixed literals,
        // the same for every prescription pushed.
        data.setPharCode("Y000000000000");
        data.setPharName("示例药师");
        data.setPharDeptCode("231");
        data.setPharDeptName("药学部");
        data.setPharProfttlName("主任药师");
        data.setPharProfttlCodg("2.1");
        data.setPharCertType("01");
        data.setPharCertno("000000000000000000");

        // The receiver gets three top-level entries: keys, the prescription data and its total
        // amount.
        param.put("data", data);
        param.put("totalAmount", data.getTotalPrescriptionAmount());

        String jsonString = JSON.toJSONString(param);
        String code="";
        String msg="";
        try {
            // Request and response are logged at info level with the hospital prescription number,
            // which links each push to its reply in the log.
            log.info("即将开始推送外流处方{} 入参：{}",data.getHospRxno(),JSON.toJSONString(data));
            String s = HttpUtils.doPost(url + uploadChk, jsonString, Consts.UTF_8.name(), ContentType.APPLICATION_JSON.getMimeType());
            log.info("即将开始推送外流处方{} 反参：{}",data.getHospRxno(),s);
            // A reply without a "code" or "msg" entry makes toString throw a NullPointerException
            // rather than returning an error.
            JSONObject jsonObject=JSONObject.parseObject(s);
            code=jsonObject.get("code").toString();
            msg=jsonObject.get("msg").toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(!"200".equals(code)){
            return ResponseData.error(msg);
        }
        return ResponseData.success();
    }


    /**
     * Creates a quick prescription for tenant 1. It registers a free visit, inserts the
     * prescription header, then resolves each requested drug against system data and batch-inserts
     * the drug rows. Because of rollbackFor, any exception rolls back the inserts. If any drug
     * cannot be resolved, the transaction is marked rollback-only and null is returned instead of
     * the outpatient number.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String fastPrescription(FastPrescriptionDto dto) {

        // Tenant 1 is fixed here and reused for the prescription, every drug row and every
        // dictionary lookup.
        Integer tenantId=1;
        //初始化挂号信息
        QuickTreatementDto quickTreatementDto = new QuickTreatementDto();
        quickTreatementDto.setTenantId(tenantId);
        quickTreatementDto.setOperatorId(1);
        quickTreatementDto.setOperatorName("极速开方");
        quickTreatementDto.setName(dto.getPatientName());
        // The age must be a numeric string; otherwise Integer.valueOf throws before anything is
        // registered.
        quickTreatementDto.setAge(Integer.valueOf(dto.getPatientAge()));
        quickTreatementDto.setSex(dto.getPatientSex());
        // The birthday is derived from the ID card number rather than taken from the request.
        quickTreatementDto.setBirthday(DateUtils.getBirthDayFromIdCard(dto.getPatientCardNo()));
        quickTreatementDto.setCardNo(dto.getPatientCardNo());
        quickTreatementDto.setCardType("01");
        quickTreatementDto.setPhone(dto.getPatientPhone());
        quickTreatementDto.setDeptId(dto.getPatientDeptId());
        quickTreatementDto.setDeptName(dto.getPatientDeptName());
        quickTreatementDto.setDoctorId(dto.getDoctorId());
        quickTreatementDto.setDoctorName(dto.getDoctorName());
        quickTreatementDto.setHospitalName("线上极速开方");
        quickTreatementDto.setMedicalOutpatientType("11");
        quickTreatementDto.setMedicalType("3");
        quickTreatementDto.setOutpatientType("316680");
        quickTreatementDto.setOutpatientTypeName("免费门诊（0元）");
        quickTreatementDto.setSource("2");
        ResponseData<AdmissionPatientVo> registerRes = admissionService.quickTreatement(quickTreatementDto);
        // Throwing, instead of returning, lets the transaction roll back.
        if(registerRes.isError()){
            throw new RuntimeException("挂免号失败！");
        }
        log.debug("保存处方-->新增处方[开始]");
        //生成处方编号
        String prescriptionNo = UUIDUtils.getPrescriptionNo();
        String lnventoryNumber = "";
        log.debug("保存处方-->生成的处方编号:{}", prescriptionNo);
        // One timestamp is shared by the prescription and all its drug rows, so their create times
        // match exactly.
        Date prescriptionTime = new Date();
        OutPrescription prescription = new OutPrescription();
        prescription.setWarehouse("");
        prescription.setTenantId(tenantId);
        prescription.setCreateId(1);
        prescription.setCreateTime(prescriptionTime);
        prescription.setUpdateId(1);
        prescription.setOutpatientNo(registerRes.getData().getOutpatientNo());
        prescription.setMedicalRecordNo(registerRes.getData().getMedicalRecordNo());
        prescription.setPrescriptionNo(prescriptionNo);
        prescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_NORMAL.getValue());
        prescription.setDiagCode(null);
        prescription.setDiagName(null);
        prescription.setRationalMedicationStatus(null);
        prescription.setPrescriptionAuditStatus(null);
        prescription.setPharmacy(2);
        prescription.setPatientName(registerRes.getData().getPatientName());
        prescription.setPatientId(registerRes.getData().getPatientId());
        prescription.setPatientIdentificationNumber(registerRes.getData().getPatientCardNo());
        prescription.setPatientMobileNumber(registerRes.getData().getPhone());
        prescription.setPrescribingDoctorId(dto.getDoctorId());
        prescription.setPrescribingDoctorName(dto.getDoctorName());
        prescription.setPrescribingDoctorSignature(null);
        prescription.setPrescribingDepartmentId(dto.getPatientDeptId());
        prescription.setPrescribingDepartmentName(dto.getPatientDeptName());
        prescription.setReviewerId(null);
        prescription.setReviewerName(null);
        prescription.setReviewerSignature(null);
        prescription.setReviewerTime(null);
        prescription.setIssueTime(new Date());
        prescription.setLnventoryNumber(lnventoryNumber);
        prescription.setSource("2");
        prescription.setSource(dto.getSourceName());
        prescription.setMainId(dto.getMainId());
        // The drug total is the sum of the caller's totalPrice values and starts from zero, so an
        // empty drug list gives 0.
        BigDecimal totalDrugAmount = dto.getDrugList().stream().map(e -> e.getTotalPrice()).reduce(BigDecimal.ZERO, BigDecimal::add);
        Integer prescriptionType = PrescriptionTypeEnum.WESTERN_MEDICINE.getValue();
        // The first diagnosis decides the prescription type: diagnosticType 1 gives type 11,
        // anything else gives the western-medicine type. The same test later picks the usage
        // dictionary for each drug.
        if(dto.getDiagList().get(0).getDiagnosticType() == 1){
            prescriptionType = 11;
        }else{
            prescriptionType = PrescriptionTypeEnum.WESTERN_MEDICINE.getValue();
        }
        //药品总数量
        BigDecimal drugSize = PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(prescriptionType) ? dto.getDrugList().stream().map(e -> new BigDecimal(e.getQuantity())).reduce(BigDecimal.ZERO, BigDecimal::add) : new BigDecimal(dto.getDrugList().size());
        prescription.setTotalDrugCategories(dto.getDrugList().size());
        prescription.setTotalDrugQuantity(drugSize);
        prescription.setIsDecoction(1);
        prescription.setTotalDecoctionAmount(new BigDecimal(0));
        // The decoction amount was just set to 0, so the prescription total equals the drug total.
        prescription.setTotalPrescriptionAmount(
                prescription.getTotalDecoctionAmount() == null ? totalDrugAmount : totalDrugAmount.add(prescription.getTotalDecoctionAmount()));
        prescription.setTotalDrugsAmount(totalDrugAmount);
        prescription.setPrintCount(0);
        prescription.setIsInsurancePrescription(null);
        //普通处方
        prescription.setInsurancePrescriptionType(InsurancePrescriptionTypeEnum.REGULAR_PRESCRIPTION.getValue());
        prescription.setPrescriptionType(prescriptionType);
        prescription.setAdditionalNotes(null);
        prescription.setSingleDoseAmount(totalDrugAmount);
        prescription.setMedicationTime(null);
        prescription.setMedicationTimeId(null);
        prescription.setDailyDosage(null);
        prescription.setSingleDoseUsage(null);
        prescription.setSingleDoseUsageId(null);
        prescription.setDailyFrequency(null);
        prescription.setUsageId(null);
        prescription.setUsageName(null);
        prescription.setDosage(null);
        prescription.setMedicationTaboo(null);
        prescription.setMedicationTabooCode(null);
        prescription.setPrescriptionClassifyType(PrescriptionClassifyTypeEnum.DUAL.getValue());
        prescription.setNanhuaType(0);

        // The header is inserted before the drugs are resolved; if a drug later fails to resolve,
        // only the rollback-only mark keeps this row from being committed.
        int size = prescriptionMapper.insert(prescription);
        log.debug("保存处方-->新增处方[结束]=数量{}", size);


        log.debug("保存处方-->新增处方药品[开始]");
        // Each requested drug is matched by internal code to a system drug. An unmatched or failed
        // lookup yields null, which the filter then removes, so the size check below can detect
        // it.
        List<OutPrescriptionDrug> outPrescriptionDrugList = dto.getDrugList().stream().map(e ->{
            OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
            outPrescriptionDrug.setTenantId(tenantId);
            outPrescriptionDrug.setPrescriptionNo(prescriptionNo);
            outPrescriptionDrug.setCreateId(1);
            outPrescriptionDrug.setCreateTime(prescriptionTime);
            outPrescriptionDrug.setUpdateId(1);
            outPrescriptionDrug.setStatus(OutpatientDataStatusEnum.NORMAL.getValue());
            outPrescriptionDrug.setPharmacy(2);
            //查询药品
            List<String> drugCode=new ArrayList<>();
            drugCode.add(e.getInternalCode());
            ResponseData sysDrugEntityResponseData = sysServiceFeign.sysDrugInternalCodes(drugCode,tenantId);
            if(!Objects.isNull(sysDrugEntityResponseData)&&sysDrugEntityResponseData.isSuccess()){
                List<SysDrugEntity> sysDrugEntityList=JSON.parseArray(JSON.toJSONString(sysDrugEntityResponseData.getData()),SysDrugEntity.class);
                if(sysDrugEntityList.isEmpty()){
                    return null;
                }
                SysDrugEntity sysDrugEntity=sysDrugEntityList.get(0);
                //获取系统ID
                outPrescriptionDrug.setDrugNo(sysDrugEntity.getId());
                outPrescriptionDrug.setDrugName(sysDrugEntity.getDrugName());
                outPrescriptionDrug.setInsuranceDrugCode(sysDrugEntity.getMedicalInsuranceCode());
                outPrescriptionDrug.setMedicalInsuranceCode(sysDrugEntity.getMedicalInsuranceCode());
                outPrescriptionDrug.setMedicalInsuranceName(sysDrugEntity.getMedicalInsuranceName());
                outPrescriptionDrug.setLevel(sysDrugEntity.getLevel());
                outPrescriptionDrug.setSpecification(sysDrugEntity.getSpecifications());
                outPrescriptionDrug.setManufacturer(sysDrugEntity.getManufacturer());
                // Usage labels come from the "chn_medicine_usage" dictionary when the first
                // diagnosis has type 1 and from "we_medicine_usage" otherwise; with no dictionary
                // record the usage label stays unset.
                if(dto.getDiagList().get(0).getDiagnosticType() == 1){
                    //用法
                    SysDictValueDTO dictParam = new SysDictValueDTO();
                    dictParam.setType("chn_medicine_usage");
                    dictParam.setValue(sysDrugEntity.getUsages());
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictParam, tenantId + "");
                    if(!pageResponseData.getData().getRecords().isEmpty()){
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        outPrescriptionDrug.setDrugUsage(label!= null ? label : "");
                    }
                }else{
                    SysDictValueDTO dictParam = new SysDictValueDTO();
                    dictParam.setType("we_medicine_usage");
                    dictParam.setValue(sysDrugEntity.getUsages());
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictParam, tenantId + "");
                    if(!pageResponseData.getData().getRecords().isEmpty()){
                        String label = pageResponseData.getData().getRecords().get(0).getLabel();
                        outPrescriptionDrug.setDrugUsage(label!= null ? label : "");
                    }
                }
                outPrescriptionDrug.setUsageCode(sysDrugEntity.getUsages());
                // The single dose is parsed from the system default, and it is the divisor for
                // medication days below, so a zero default makes that divide throw.
                outPrescriptionDrug.setSingleDose(new BigDecimal(sysDrugEntity.getDefaultSingleDose()));
                //单次剂量单位
                outPrescriptionDrug.setDoseUnitCode(sysDrugEntity.getDefaultUsageUnit());
                SysDictValueDTO dictParam = new SysDictValueDTO();
                dictParam.setType("usage_unit");
                dictParam.setValue(sysDrugEntity.getDefaultSingleDoseUnit());
                ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dictParam, tenantId + "");
                if(!pageResponseData.getData().getRecords().isEmpty()){
                    String label = pageResponseData.getData().getRecords().get(0).getLabel();
                    outPrescriptionDrug.setDoseUnit(label!= null ? label : "");
                }
                outPrescriptionDrug.setFrequency("立即");
                outPrescriptionDrug.setFrequencyCode("st");
                //用药频率
                outPrescriptionDrug.setFrequencyRate("1.000000");
                //用药天数
                BigDecimal medicationDays = new BigDecimal(e.getQuantity())
                        .multiply(new BigDecimal(sysDrugEntity.getDefaultUsage()))
                        .multiply(new BigDecimal(sysDrugEntity.getPackSpecification()))
                        .divide(outPrescriptionDrug.getSingleDose(), 0, RoundingMode.UP);
                outPrescriptionDrug.setMedicationDays(medicationDays.intValue());
                outPrescriptionDrug.setQuantity(new BigDecimal(e.getQuantity()));
                dictParam = new SysDictValueDTO();
                dictParam.setType("unit_type");
                dictParam.setValue(sysDrugEntity.getPackLargeUnits());
                pageResponseData = sysServiceFeign.sysDictValueById(dictParam, tenantId + "");
                if(!pageResponseData.getData().getRecords().isEmpty()){
                    String label = pageResponseData.getData().getRecords().get(0).getLabel();
                    outPrescriptionDrug.setQuantityUnit(label!= null ? label : "");
                }
                outPrescriptionDrug.setQuantityUnitCode(sysDrugEntity.getPackLargeUnits());
                outPrescriptionDrug.setDrugPriceAmount(sysDrugEntity.getRetailPrice());
                // The line total is the system retail price times the requested quantity, whereas
                // the prescription totals above use the caller's totalPrice values.
                outPrescriptionDrug.setTotalDrugAmount(sysDrugEntity.getRetailPrice().multiply(new BigDecimal(e.getQuantity())));
                outPrescriptionDrug.setIsSkinTest(1);
                outPrescriptionDrug.setDrugProperties(sysDrugEntity.getDrugProperties());
                outPrescriptionDrug.setInternalCode(sysDrugEntity.getInternalCode());
                outPrescriptionDrug.setDosageForm(sysDrugEntity.getDosageForm());
                outPrescriptionDrug.setDefaultUsage(sysDrugEntity.getDefaultUsage());
                outPrescriptionDrug.setPackSpecification(sysDrugEntity.getPackSpecification());
                outPrescriptionDrug.setMedicalInsuranceAuditFlag("1");
                return outPrescriptionDrug;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // A smaller list means at least one drug was not found. Marking rollback-only undoes the
        // prescription insert without throwing, and the caller sees null.
        if(dto.getDrugList().size() != outPrescriptionDrugList.size()){
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return null;
        }
        size = outPrescriptionDrugMapper.batchInsert(outPrescriptionDrugList);
        log.info("新增药品数量：{},处方号:{}",size,prescriptionNo);
        // On success the caller gets the outpatient number of the new free registration, not the
        // prescription number.
        return registerRes.getData().getOutpatientNo();
    }


}
