/*
 * Serves the HTTP endpoints under /netHospital that an online channel uses to read doctor
 * schedules, register and cancel visits, look up and pay pending charges, and save or read patient
 * narratives and diagnoses. Many handlers overwrite the tenant id with 1, and some also overwrite
 * the operator name, before passing the request body to a service, so callers cannot choose those
 * values. Most methods simply forward to a service. scheduleRecordQuery fills in missing
 * registration fees from a second schedule lookup. queryNarrative adds chronic-disease fee
 * details, fetched through HsServiceFeign, to the stored narrative.
 */
package com.eltavel.outpatient.web.mvc.controller.netHospital;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.eltavel.outpatient.api.dto.QueryScheduleRecordDto;
import com.eltavel.outpatient.api.dto.admission.QuickTreatementDto;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsDto;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsListDto;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.dto.schedule.QueryRecordDto;
import com.eltavel.outpatient.api.hsModel.BaseinfoEntity;
import com.eltavel.outpatient.api.hsModel.request.MedicalChronicRequest;
import com.eltavel.outpatient.api.hsModel.request.PatientInfoRequest;
import com.eltavel.outpatient.api.hsModel.respones.HsBaseResponse;
import com.eltavel.outpatient.api.hsModel.respones.HsPatientInfoResponse;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.netHospital.GytPatientNarrativeEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.schedule.ScheduleRecordDetailEntity;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.vo.netHospital.GytPatientNarrativeSessionVo;
import com.eltavel.outpatient.api.vo.netHospital.GytPatientNarrativeVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsVo;
import com.eltavel.outpatient.api.vo.schedule.QueryRecordVo;
import com.eltavel.outpatient.api.vo.schedule.QueryScheduleRecordVo;
import com.eltavel.outpatient.data.repository.OutMedicalRecordDiagnosisMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.service.AdmissionService;
import com.eltavel.outpatient.web.service.GytPatientNarrativeService;
import com.eltavel.outpatient.web.service.OutDoctorRegFeeService;
import com.eltavel.outpatient.web.service.OutDoctorTypeService;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutOrderPaymentService;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutpatientTypeService;
import com.eltavel.outpatient.web.service.PatientService;
import com.eltavel.outpatient.web.service.ScheduleService;
import com.eltavel.outpatient.web.service.SelfHelpService;

import io.swagger.annotations.ApiOperation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** netHospitalController 接口
 */


@RestController
@RequestMapping("/netHospital")
public class netHospitalController {

    //日志打印
    private static Logger logger = LoggerFactory.getLogger(netHospitalController.class);
    /**
     * Queried directly rather than through a service, by the two diagnosis lookups at the end of
     * the class; both filter on tenant 1 and an outpatient number.
     */
    @Autowired
    private OutMedicalRecordDiagnosisMapper outMedicalRecordDiagnosisMapper;

    private final OutOrderPaymentService outOrderPaymentService;

    private final ScheduleService scheduleService;

    private final OutpatientTypeService outpatientTypeService;

    private final AdmissionService admissionService;

    private final OutPayService outPayService;

    private final OutOrderService outOrderService;

    private final SelfHelpService selfHelpService;

    private final OutDoctorTypeService outDoctorTypeService;

    private final SysServiceFeign sysServiceFeign;

    private final OutOrderPaymentMapper outOrderPaymentMapper;

    private final GytPatientNarrativeService gytPatientNarrativeService;

    private final OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;

    private final OutDoctorRegFeeService outDoctorRegFeeService;

    /**
     * Used only by queryNarrative, first to resolve a person number from insurance data and then
     * to fetch chronic-disease fee details for that number.
     */
    @Autowired
    private HsServiceFeign hsServiceFeign;

    /**
     * Read only when the stored narrative has no person number, to get the patient's card number
     * for the insurance lookup.
     */
    @Autowired
    private PatientService patientService;

    /**
     * Constructor injection for every final field; the order of assignments does not matter
     * because none depends on another.
     */
    public netHospitalController(OutOrderPaymentService outOrderPaymentService, ScheduleService scheduleService, OutpatientTypeService outpatientTypeService, AdmissionService admissionService, OutPayService outPayService, OutOrderService outOrderService, SelfHelpService selfHelpService, OutDoctorTypeService outDoctorTypeService, SysServiceFeign sysServiceFeign, OutOrderPaymentMapper outOrderPaymentMapper, GytPatientNarrativeService gytPatientNarrativeService, OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService, OutDoctorRegFeeService outDoctorRegFeeService) {
        this.outOrderPaymentService = outOrderPaymentService;
        this.scheduleService = scheduleService;
        this.outpatientTypeService = outpatientTypeService;
        this.admissionService = admissionService;
        this.outPayService = outPayService;
        this.outOrderService = outOrderService;
        this.selfHelpService = selfHelpService;
        this.outDoctorTypeService = outDoctorTypeService;
        this.sysServiceFeign = sysServiceFeign;
        this.outOrderPaymentMapper = outOrderPaymentMapper;
        this.gytPatientNarrativeService = gytPatientNarrativeService;
        this.outMedicalRecordDiagnosisService = outMedicalRecordDiagnosisService;
        this.outDoctorRegFeeService = outDoctorRegFeeService;
    }


    /**
     * 查询排班信息
     */
    @PostMapping("/scheduleRecordQuery")
    @ApiOperation(value = "查询排班信息", httpMethod = "GET", notes = "查询排班信息")
    public ResponseData scheduleRecordQuery(@RequestBody QueryScheduleRecordDto queryScheduleRecordDto) {
        // Forces the first page whatever page the caller asked for, so only page one is returned;
        // the paging wrapper is then dropped and only its record list goes back to the caller.
        queryScheduleRecordDto.setCurrent(1);
        ResponseData<PageResult<QueryScheduleRecordVo>> pageResultResponseData = scheduleService.queryRecord(queryScheduleRecordDto);
        List<QueryScheduleRecordVo> records = pageResultResponseData.getData().getRecords();
        if(!records.isEmpty()){
            for(QueryScheduleRecordVo data:records){
                // Only records without a registration fee are filled in; records that already have
                // a fee keep their own outpatient type and name untouched.
                if(data.getRegFee()==null){
                    // The fallback lists the record's department schedule for the caller's
                    // schedule date under tenant 1, then takes the first entry whose doctorId
                    // equals the record's doctorId.
                    QueryRecordDto ot = new QueryRecordDto();
                    ot.setDeptId(data.getDeptId());
                    ot.setSearchDate(queryScheduleRecordDto.getScheduleDate());
                    ot.setTenantId(1);
                    // This lookup runs once for every fee-less record, even when several records
                    // belong to the same department and date.
                    List<QueryRecordVo> list = scheduleService.selectListByHy(ot);
                    QueryRecordVo queryRecordVo = list.stream().filter(o-> o.getDoctorId().equals(data.getDoctorId())).findFirst().orElse(null);
                    // If no entry matches, the record stays as it was, with a null fee. Example: a
                    // record for doctor 7 with no fee, and a lookup returning entries for doctors
                    // 3 and 7; the entry for doctor 7 supplies the repeat type code, repeat type
                    // name and repeat fee.
                    if(queryRecordVo!=null){
                        data.setOutpatientType(queryRecordVo.getRepeatTypeCode());
                        data.setOutpatientTypeName(queryRecordVo.getRepeatTypeName());
                        data.setRegFee(queryRecordVo.getRepeatFee());
                    }
                }
            }
        }
        // The enriched records are changed in place inside the service's page result and returned
        // as a plain list.
        return ResponseData.success(records);
    }

    /**
     * 查询排班详情信息
     */
    @GetMapping("/queryRecordDetail")
    @ApiOperation(value = "查询排班详情信息", httpMethod = "GET", notes = "查询排班详情信息")
    public ResponseData<List<ScheduleRecordDetailEntity>> queryRecordDetail(
            @RequestParam(value = "scheduleCode", required = true) String scheduleCode,
            @RequestParam(value = "reservationId", required = false) Integer reservationId
    ) {
        // Pure pass-through; reservationId is optional and reaches the service as null when it is
        // absent.
        return scheduleService.queryRecordDetail(scheduleCode, reservationId);
    }

    /**
     * 挂号登记
     */
    @PostMapping("/registration")
    @ApiOperation(value = "挂号登记", httpMethod = "POST", notes = "挂号登记")
    public ResponseData registration(@RequestBody QuickTreatementDto quickTreatementDto) {
        // Tenant 1 and a fixed operator name replace any values in the body before the
        // registration service sees it.
        quickTreatementDto.setTenantId(1);
        quickTreatementDto.setOperatorName("互医");
        return admissionService.registration(quickTreatementDto);
    }


    /**
     * 取消登记
     */
    @ApiOperation("取消登记")
    @PostMapping("/cancelRegistration")
    public ResponseData<Integer> cancelRegistration(@RequestBody AdmissionEntity admission) {
        // Only the tenant is forced; every other field of the admission comes from the caller, and
        // the service's integer result is wrapped as success data.
        admission.setTenantId(1);
        return ResponseData.success(admissionService.cancelRegistration(admission));
    }

    /**
     * 根据patientId查询待收费/收费项目
     *
     */
    @PostMapping("/queryItemInfo")
    @ApiOperation(value = "根据patientId查询待收费/收费项目", httpMethod = "POST", notes = "根据patientId查询待收费/收费项目")
    public ResponseData<List<QueryFeeDetailsVo>> queryItemInfo(@RequestBody QueryFeeDetailsDto parameter) {
        // Looks up pending or charged items by patient id under tenant 1 and returns them as a
        // list.
        parameter.setTenantId(1);
        return outOrderService.queryFeeDetailsByPId(parameter);
    }

    /**
     * 门诊号查询待收费项目
     *
     */
    @PostMapping("/queryChargeItem")
    @ApiOperation(value = "门诊号查询待收费项目", httpMethod = "POST", notes = "门诊号查询收费项目")
    public ResponseData<QueryFeeDetailsVo> queryChargeItem(@RequestBody QueryFeeDetailsDto parameter){
        // Same tenant override, but the lookup is by outpatient number and the result is a single
        // fee-details object.
        parameter.setTenantId(1);
        return outOrderService.queryFeeDetails(parameter);
    }

    /**
     * 根据订单id查询收费项目明细
     *
     */
    @PostMapping("/queryChargeItemDetails")
    @ApiOperation(value = "根据订单id查询收费项目明细", httpMethod = "POST", notes = "根据订单id查询收费项目明细")
    public ResponseData queryChargeItemDetails(@RequestBody QueryFeeDetailsListDto parameter){
        // Item details are looked up by order id under tenant 1; the service's response is
        // returned unchanged.
        parameter.setTenantId(1);
        return outOrderService.queryFeeDetailsByProjectID(parameter);
    }

    /**
     * 支付-支付订单创建
     *
     */
    @PostMapping("/orderCharge")
    @ApiOperation(value = "支付-支付订单创建", httpMethod = "POST", notes = "支付-支付单创建")
    public ResponseData orderCharge(@RequestBody FeeBillCreationDto parameter){
        // Payment orders are created with a fixed operator name that differs from the one
        // registration uses, so records show which endpoint created them.
        parameter.setTenantId(1);
        parameter.setOperatorName("赣医通");
        return outPayService.orderCharge(parameter);
    }

    /**
     * 新增患者主述
     *
     */
    @PostMapping("/patientAddNarrative")
    @ApiOperation(value = "新增患者主述", httpMethod = "POST", notes = "新增患者主述")
    public ResponseData patientAddNarrative(@RequestBody GytPatientNarrativeEntity entity){
        // The narrative is saved as received, with no tenant override. The service's result is
        // ignored, so success is returned whenever the call does not throw.
        gytPatientNarrativeService.patientAddNarrative(entity);
         return ResponseData.success();
    }

    /**
     * 查询患者主述和上次诊断
     */
    @GetMapping("/queryNarrative")
    @ApiOperation(value = "查询患者主述和上次诊断", httpMethod = "GET", notes = "查询患者主述和上次诊断")
    public ResponseData queryNarrative(Integer patientId){
        // patientId is an unannotated query parameter, so it is null when the parameter is
        // missing.
        if(patientId == null) {
            return ResponseData.error("患者id不能为空!");
        }
        GytPatientNarrativeVo gytPatientNarrative =     gytPatientNarrativeService.queryNarrative(patientId);
        // When the service returns no narrative, all enrichment is skipped and success is returned
        // with null data.
        if(!Objects.isNull(gytPatientNarrative)){
            MedicalChronicRequest medicalChronicRequest=new MedicalChronicRequest();
            // A person number already stored on the narrative is used directly; otherwise it is
            // resolved from insurance data using the patient's card number.
            if(StringUtil.isNotEmpty(gytPatientNarrative.getPsnNo())){
                medicalChronicRequest.setPsn_no(gytPatientNarrative.getPsnNo());
            }else {
                ResponseData<PatientEntity> patientResponseData = patientService.queryById(patientId);
                PatientInfoRequest patientInfoRequest = new PatientInfoRequest();
                // The patient's card number is sent both as the certificate number and as the
                // visit certificate number, together with the fixed certificate type code.
                patientInfoRequest.setCertno(patientResponseData.getData().getCardNo());
                patientInfoRequest.setMdtrt_cert_no(patientResponseData.getData().getCardNo()); //就诊凭证编号
                patientInfoRequest.setMdtrt_cert_type("02");
                patientInfoRequest.setTenantId(1);
                logger.info("查询患者主述和上次诊断,1101获取参保信息入参:{}", JSONObject.toJSONString(patientInfoRequest));
                ResponseData<HsBaseResponse<HsPatientInfoResponse>> hsPatientInfo = hsServiceFeign.hsPatientInfo(patientInfoRequest);
                logger.info("查询患者主述和上次诊断,1101获取参保信息出参:{}", JSONObject.toJSONString(hsPatientInfo));
                // A null response and an unsuccessful response both end the request with an error;
                // in the second case the remote message is passed back to the caller.
                if(Objects.isNull(hsPatientInfo)){
                    return ResponseData.error("获取参保信息失败!");
                }
                if(!hsPatientInfo.isSuccess()){
                    return ResponseData.error(hsPatientInfo.getMsg());
                }
                // The person number from the insurance base info is the only value taken from this
                // response.
                BaseinfoEntity baseinfo =   hsPatientInfo.getData().getOutput().getBaseinfo();
                medicalChronicRequest.setPsn_no(baseinfo.getPsn_no());
            }

            medicalChronicRequest.setTenantId(1);
            // The chronic-disease query runs under tenant 1 with whichever person number was
            // chosen above.
            ResponseData<HsBaseResponse<List>> responseData = hsServiceFeign.medicalChronic(medicalChronicRequest);
                // Null, failed or empty responses fall into the empty branch, so the narrative is
                // still returned, only without a chronic list; a failure here never fails the
                // request.
                if(Objects.isNull(responseData) || !responseData.isSuccess() || Objects.isNull(responseData.getData().getOutput()) || responseData.getData().getOutput().isEmpty()){
                }else{
                    // The output list is wrapped in a JSONArray and read back at index 0, which
                    // gives the same list object, then cast to a list of maps.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(responseData.getData().getOutput());
                    logger.info(jsonArray.toJSONString());
                    List<LinkedHashMap<String,List>> list = (List<LinkedHashMap<String,List>>)jsonArray.get(0);
                    // Only the first map's "feedetail" entry is used. Example: output
                    // [{feedetail:[a,b]},{feedetail:[c]}] sets the chronic list to [a,b], and c is
                    // ignored.
                    LinkedHashMap<String,List> linkedHashMap = list.get(0);
                    List<LinkedHashMap<String,List>> list1 = linkedHashMap.get("feedetail");
                    gytPatientNarrative.setMedicalChronicList(list1);
                }
        }
        return ResponseData.success(gytPatientNarrative);
    }

    /**
     * 查询患者历史主述列表
     */
    @GetMapping("/queryNarrativeList")
    @ApiOperation(value = "查询患者历史主述列表", httpMethod = "GET", notes = "查询患者历史主述列表")
    public ResponseData queryNarrativeList(Integer patientId){
        if(patientId == null) {
            return ResponseData.error("患者id不能为空!");
        }
        // Returns every stored narrative for the patient as the service gives it, with no paging
        // or tenant filter added here.
        List<GytPatientNarrativeVo> list =     gytPatientNarrativeService.queryNarrativeList(patientId);
        return ResponseData.success(list);
    }

    /**
     * 通过会话id查询患者主述
     */
    @GetMapping("/queryNarrativeBySessionId")
    @ApiOperation(value = "通过会话id查询患者主述", httpMethod = "GET", notes = "通过会话id查询患者主述")
    public ResponseData queryNarrativeBySessionId(Integer sessionId){
        if(sessionId == null) {
            return ResponseData.error("会话id不能为空!");
        }
        // A missing session and a session with no narrative both give the same error message.
        GytPatientNarrativeEntity gytPatientNarrativeEntity = gytPatientNarrativeService.queryNarrativeBySessionId(sessionId);
        if(gytPatientNarrativeEntity == null) {
            return ResponseData.error("会话主述不存在!");
        }
        // The diagnosis rows are looked up only to learn whether any exist; the rows themselves
        // are not returned.
        QueryWrapper<OutMedicalRecordDiagnosis> outDiagnosis = new QueryWrapper<>();
        outDiagnosis.eq("tenant_id", 1);
        outDiagnosis.eq("outpatient_no",gytPatientNarrativeEntity.getOutpatientNo());
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisMapper.selectList(outDiagnosis);
        GytPatientNarrativeSessionVo gytPatientNarrativeSessionVo = new GytPatientNarrativeSessionVo();
        // Properties with matching names are copied from the entity into the session view;
        // isDiagnosis is true when at least one diagnosis row exists for the narrative's
        // outpatient number.
        BeanUtils.copyProperties(gytPatientNarrativeEntity,gytPatientNarrativeSessionVo);
        gytPatientNarrativeSessionVo.setIsDiagnosis(!outMedicalRecordDiagnoses.isEmpty());
        return ResponseData.success(gytPatientNarrativeSessionVo);
    }

    /**
     * 门诊号查询诊断
     *
     */
    @ApiOperation("门诊号查询诊断")
    @GetMapping("/selectDiagnosisByOutpatientNo")
    public ResponseData selectDiagnosisByOutpatientNo(String outpatientNo) {
        // Only null is rejected; an empty string passes this check and is queried as given.
        if(outpatientNo == null) {
            return ResponseData.error("门诊号不能为空!");
        }
        // Same filter as queryNarrativeBySessionId, tenant 1 plus outpatient number, but here the
        // matching rows themselves are returned, as an empty list when none match.
        QueryWrapper<OutMedicalRecordDiagnosis> outDiagnosis = new QueryWrapper<>();
        outDiagnosis.eq("tenant_id", 1);
        outDiagnosis.eq("outpatient_no",outpatientNo);
        List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisMapper.selectList(outDiagnosis);
        return ResponseData.success(outMedicalRecordDiagnoses);
    }


}
