/*
 * Exposes outpatient medical-record operations as POST endpoints under /outMedicalRecord, each
 * taking a JSON body and forwarding it to OutMedicalRecordService. Before forwarding, every
 * handler overwrites the tenant field on the request object with the value from CommonRequest. All
 * handlers except checkDrugType also overwrite the operator id and name, so those body fields are
 * replaced by the current request's context. Handlers that declare a BindingResult turn validation
 * failures into an error ResponseData themselves, while the two that do not let a failed @Valid
 * surface as Spring's validation exception. Eight handlers return the service's ResponseData
 * unchanged, so the service decides success or failure for them.
 */
package com.eltavel.outpatient.web.mvc.controller;

import com.eltavel.outpatient.api.dto.medicalRecord.CheckDrugTypeDto;
import com.eltavel.outpatient.api.dto.medicalRecord.GenerateMedicalRecordsDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryPatientHealthRecordDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryPatientMedicalDto;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateOutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateOutpatientMedicalRecords;
import com.eltavel.outpatient.api.dto.medicalRecord.UpdateSourceHospitalDto;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiagnosisRecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryHistoricalDiagnosisVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientInfomationVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientMedicalRecordsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryOutpatientPrintingDataVo;
import com.eltavel.outpatient.web.aspect.UserOptLogger;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.service.OutMedicalRecordService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 门诊病历接口
 */
@Api(value = "病历")
@RestController
@RequestMapping(value = "/outMedicalRecord")
public class OutMedicalRecordController {
    @Resource
    private OutMedicalRecordService outMedicalRecordService;
    /**
     * Supplies tenant, user id and user name; it is read inside each handler call rather than
     * copied into controller fields.
     */
    @Autowired
    private CommonRequest commonRequest;

    /**
     * 修改门诊病历中的处方来源医院
     */
    @ApiOperation(value = "修改门诊病历中的处方来源医院")
    @PostMapping("/updateSourceHospital")
    public ResponseData updateSourceHospital(@RequestBody @Valid UpdateSourceHospitalDto updateSourceHospitalDto) {
        // Set after the body is bound, so any tenant id sent in the JSON is replaced before the
        // service sees it.
        updateSourceHospitalDto.setTenantId(commonRequest.getTenant());
        updateSourceHospitalDto.setOperatorId(commonRequest.getUserId());
        updateSourceHospitalDto.setOperatorName(commonRequest.getUserName());
        // Any result of this call is ignored; the fixed message below is returned whenever it
        // completes without throwing, so a failure can only reach the client as an exception.
        outMedicalRecordService.updateSourceHospital(updateSourceHospitalDto);
        return ResponseData.success("处方来源医院编辑成功！");
    }

    /**
     * 保存处方时，检测处方内是否存在执行药品类型，如果存在，则强制要求填写处方来源医院
     */
    @ApiOperation(value = "保存处方时，检测处方内是否存在执行药品类型，如果存在，则强制要求填写处方来源医院")
    @PostMapping("/checkDrugType")
    public ResponseData checkDrugType(@RequestBody @Valid CheckDrugTypeDto checkDrugTypeDto) {
        // Only the tenant is filled in here; operator id and name stay as sent in the body, unlike
        // in the other handlers.
        checkDrugTypeDto.setTenantId(commonRequest.getTenant());
        // The service result becomes the data of a success response; this handler never builds an
        // error response itself.
        return ResponseData.success(outMedicalRecordService.checkDrugType(checkDrugTypeDto));
    }

    /**
     * 病程信息查询
     */
    @PostMapping("/v1/queryOutpatientInformation")
    @Operation(description = "根据门诊号查询病程信息，若未查询到，则从挂号信息中取数据进行病程新增")
    @ApiOperation(value = "线下门诊-门诊基础信息查询", httpMethod = "POST", notes = "线下门诊-门诊基础信息查询")
    public ResponseData<QueryOutpatientInfomationVo> queryOutpatientInformation(@RequestBody @Valid OutpatientInfomationDto parameter, BindingResult bindingResult) {
        // Because BindingResult directly follows the @Valid body, Spring records validation errors
        // here instead of throwing, so this check is what stops invalid input; only the first
        // field error's default message is returned, even when several fields fail.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Context values are written only after validation has passed, and they override whatever
        // tenant or operator values the client put in the body.
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        // The service's ResponseData is returned as is, so an empty or not-found result is
        // reported however the service chooses.
        return outMedicalRecordService.queryOutpatientInformation(parameter);
    }

    /**
     * 编辑门诊病程
     */
    @UserOptLogger(operation = "更新门诊基础信息")
    @PostMapping("/v1/updateOutpatientInformation")
    @Operation(description = "根据门诊号，进行更新门诊基础信息变更")
    @ApiOperation(value = "线下门诊-更新门诊基础信息", httpMethod = "POST", notes = "线下门诊-更新门诊基础信息")
    public ResponseData<QueryOutpatientInfomationVo> updateOutpatientInformation(@RequestBody @Valid UpdateOutpatientInfomationDto parameter, BindingResult bindingResult) {
        // An invalid body returns here, before the context fields are set or the service is
        // called; this is the only handler here carrying @UserOptLogger.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        // Returns the service response typed as outpatient information, the same view type the
        // query endpoint above produces.
        return outMedicalRecordService.updateOutpatientInformation(parameter);
    }

    /**
     * 线下门诊-门诊病历-查询
     */
    @PostMapping("/v1/queryOutpatientMedicalRecords")
    @Operation(description = "根据门诊号查询门诊病历")
    @ApiOperation(value = "线下门诊-门诊病历-查询", httpMethod = "POST", notes = "线下门诊-门诊病历-查询")
    public ResponseData<QueryOutpatientMedicalRecordsVo> queryOutpatientMedicalRecords(@RequestBody @Valid OutpatientInfomationDto parameter, BindingResult bindingResult) {
        // Takes the same request type as queryOutpatientInformation and
        // queryOutpatientPrintingData, so all three validate identically.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        return outMedicalRecordService.queryOutpatientMedicalRecords(parameter);
    }

    /**
     * 线下门诊-门诊病历-操作
     */
    @PostMapping("/v1/updateOutpatientMedicalRecords")
    @Operation(description = "根据门诊号，进行门诊病历信息变更")
    @ApiOperation(value = "线下门诊-门诊病历-更新", httpMethod = "POST", notes = "线下门诊-门诊病历-更新")
    public ResponseData updateOutpatientMedicalRecords(@RequestBody @Valid UpdateOutpatientMedicalRecords parameter, BindingResult bindingResult) {
        // Validation errors return early with a message; otherwise the update proceeds with
        // operator context filled in.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        // The declared return type is raw ResponseData, so whatever payload the service puts in is
        // passed through untyped.
        return outMedicalRecordService.updateOutpatientMedicalRecords(parameter);
    }

    /**
     * 根据患者查询诊疗记录
     */
    @PostMapping("/v1/queryDiagnosisTreatmentRecords")
    @Operation(description = "根据患者查询诊疗记录")
    @ApiOperation(value = "线下门诊-根据患者查询诊疗记录",httpMethod = "POST", notes = "线下门诊-根据患者查询诊疗记录")
    public ResponseData<QueryDiagnosisRecordsVo> queryDiagnosisTreatmentRecords(@RequestBody @Valid QueryPatientMedicalDto parameter, BindingResult bindingResult) {
        // Rejected bodies never reach the patient-based lookup below.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        // Returns the service's diagnosis-record response; this handler adds no filtering or
        // paging of its own.
        return outMedicalRecordService.queryDiagnosisTreatmentRecords(parameter);
    }

    /**
     * 查询历史诊断
     */
    @PostMapping("/v1/queryHistoricalDiagnosis")
    @Operation(description = "查询历史诊断")
    @ApiOperation(value = "线下门诊-查询历史诊断",httpMethod = "POST", notes = "线下门诊-查询历史诊断")
    public ResponseData<List<QueryHistoricalDiagnosisVo>> queryHistoricalDiagnosis(@RequestBody @Valid QueryPatientHealthRecordDto parameter, BindingResult bindingResult) {
        // Same early return on the first field error as the other validated handlers.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        // The payload is a list, so the service decides whether no history comes back as an empty
        // list or another response.
        return outMedicalRecordService.queryHistoricalDiagnosis(parameter);
    }

    /**
     * 门诊打印
     */
    @PostMapping("/v1/queryOutpatientPrintingData")
    @Operation(description = "根据门诊号查询门诊打印数据")
    @ApiOperation(value = "根据门诊号查询门诊打印数据",httpMethod = "POST", notes = "根据门诊号查询门诊打印数据")
    public ResponseData<QueryOutpatientPrintingDataVo> queryOutpatientPrintingData(@RequestBody @Valid OutpatientInfomationDto parameter, BindingResult bindingResult) {
        // The printing data is keyed by the same request type used for the outpatient queries.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        // The service response is forwarded unchanged to the caller.
        return outMedicalRecordService.queryOutpatientPrintingData(parameter);
    }

    /**
     * 根据门诊号识别病历图片信息
     */
    @PostMapping("/v1/generateMedicalRecord")
    @Operation(description = "根据门诊号，进行门诊病历信息识别")
    @ApiOperation(value = "线下门诊-门诊病历-病历图片信息识别", httpMethod = "POST", notes = "线下门诊-门诊病历-病历图片信息识别")
    public ResponseData generateMedicalRecord(@RequestBody @Valid GenerateMedicalRecordsDto condition, BindingResult bindingResult) {
        // The request object is named condition here, but it follows the same validate-then-fill
        // pattern.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        condition.setTenantId(commonRequest.getTenant());
        condition.setOperatorId(commonRequest.getUserId());
        condition.setOperatorName(commonRequest.getUserName());
        // Recognition of the medical-record image happens entirely in the service; this controller
        // only supplies tenant and operator context and returns the untyped response.
        return outMedicalRecordService.generateMedicalRecord(condition);
    }
}
