/*
 * Exposes the admission (registration) HTTP endpoints under /admission. Each handler copies the
 * caller's tenant, and where needed the caller's user id and name, from CommonRequest onto the
 * incoming DTO or entity, then delegates to AdmissionService. Export endpoints hand the raw
 * HttpServletResponse to the service, which writes the output, so they return nothing. Query and
 * write endpoints return the service's ResponseData, a page, or a plain list. The two v1 endpoints
 * that take a BindingResult check validation themselves before any stamping or delegation.
 */
package com.eltavel.outpatient.web.mvc.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.admission.DirectReceptionDto;
import com.eltavel.outpatient.api.dto.admission.OutVisitAllRecordDto;
import com.eltavel.outpatient.api.dto.admission.OutVisitRecordDto;
import com.eltavel.outpatient.api.dto.admission.OutpatientWorkloadDto;
import com.eltavel.outpatient.api.dto.admission.QueryAdmissionDto;
import com.eltavel.outpatient.api.dto.admission.QueryAdmissionPatientDto;
import com.eltavel.outpatient.api.dto.admission.QueryReadyVisitDto;
import com.eltavel.outpatient.api.dto.admission.QueryRevenueDto;
import com.eltavel.outpatient.api.dto.admission.QuickTreatementDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.admission.AdmissionDetailVo;
import com.eltavel.outpatient.api.vo.admission.AdmissionPatientVo;
import com.eltavel.outpatient.api.vo.admission.OutVisitRecordVo;
import com.eltavel.outpatient.api.vo.admission.OutpatientWorkloadVo;
import com.eltavel.outpatient.api.vo.admission.QueryReadyVisitVo;
import com.eltavel.outpatient.api.vo.admission.RegFormDataVo;
import com.eltavel.outpatient.web.aspect.AntiRefresh;
import com.eltavel.outpatient.web.aspect.UserOptLogger;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.service.AdmissionService;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admission")
public class AdmissionController {
    /**
     * Every handler delegates to this service. The controller adds no business logic beyond
     * stamping request identity and the validation checks in the v1 endpoints.
     */
    @Autowired
    private AdmissionService admissionService;
    /**
     * Supplies the tenant, user id and user name values that the handlers write onto request
     * objects. Because these setters run after deserialization, any tenantId, doctorId or operator
     * fields sent in the request body are overwritten by these server-side values.
     */
    @Autowired
    private CommonRequest commonRequest;

    @ApiModelProperty("根据条件导出指定的患者历史诊断列表信息")
    @PostMapping("/exportPatientHistoryDiag")
    public void exportPatientHistoryDiag(HttpServletResponse response, @RequestBody OutVisitAllRecordDto dto) {
        // Setting the tenant here scopes the export to the caller's tenant whatever the body
        // contains. The service writes the result into the response, so the controller must not
        // write to it afterwards.
        dto.setTenantId(commonRequest.getTenant());
        admissionService.exportPatientHistoryDiag(response, dto);
    }

    @ApiOperation(value = "导出医生/科室的收入信息")
    @PostMapping("/exportRevenue")
    public void exportRevenue(HttpServletResponse response, @RequestBody @Valid QueryRevenueDto dto) {
        dto.setTenantId(commonRequest.getTenant());
        admissionService.exportRevenue(response, dto);
    }

    @ApiOperation(value = "获取本年度的总计收入")
    @PostMapping("/getYearTotalRevenue")
    public ResponseData getYearTotalRevenue () {
        // There is no request body to stamp, so the tenant is passed to the service as a plain
        // argument.
        return ResponseData.success(admissionService.getYearTotalRevenue(commonRequest.getTenant()));
    }

    @ApiOperation(value = "查询医生/科室的收入信息")
    @PostMapping("/selectRevenueList")
    public ResponseData selectRevenueList(@RequestBody QueryRevenueDto dto) {
        dto.setTenantId(commonRequest.getTenant());
        return ResponseData.success(admissionService.selectRevenueList(dto));
    }

    @ApiOperation(value = "查询医生的待接诊信息")
    @PostMapping("/selectReadyVisitList")
    public List<QueryReadyVisitVo> selectReadyVisitList(@RequestBody QueryReadyVisitDto dto) {
        dto.setTenantId(commonRequest.getTenant());
        return admissionService.selectReadyVisitList(dto);
    }

    @ApiOperation(value = "导出门诊医生工作量")
    @PostMapping("/exportOutpatientWorkload")
    public void exportOutpatientWorkload(HttpServletResponse response, @RequestBody OutpatientWorkloadDto dto) {
        // The doctor id is always replaced by the caller's user id. A body asking for another
        // doctor's workload still exports only the caller's own workload.
        dto.setDoctorId(commonRequest.getUserId());
        dto.setTenantId(commonRequest.getTenant());
        admissionService.exportOutpatientWorkload(response, dto);
    }

    @ApiOperation(value = "查询门诊医生站工作量")
    @PostMapping("/selectOutpatientWorkload")
    @AntiRefresh
    public ResponseData selectOutpatientWorkload(@RequestBody OutpatientWorkloadDto dto) {
        // As with the export, the caller's user id replaces any doctorId in the body, so the
        // returned workload rows belong to the current user.
        dto.setDoctorId(commonRequest.getUserId());
        dto.setTenantId(commonRequest.getTenant());
        List<OutpatientWorkloadVo> list = admissionService.selectOutpatientWorkload(dto);
        return ResponseData.success(list);
    }

    @ApiOperation(value = "根据条件查询所有的门诊病历列表数据（包含东软系统、HIS系统）")
    @PostMapping("/selectAllList")
    @AntiRefresh
    public ResponseData selectAllList(@RequestBody OutVisitAllRecordDto dto) {
        // The tenant is stamped before delegation, so the combined record list is limited to the
        // caller's tenant.
        dto.setTenantId(commonRequest.getTenant());
        return ResponseData.success(admissionService.selectAllList(dto));
    }

    @ApiOperation(value = "门诊医生接诊次数统计导出")
    @PostMapping("/exportOutVisitCount")
    @AntiRefresh
    public void exportOutVisitCount(HttpServletResponse response, @RequestBody OutVisitRecordDto dto) {
        // Writes its result into the response through the service, like the other exports; the
        // tenant is fixed to the caller's.
        dto.setTenantId(commonRequest.getTenant());
        admissionService.exportOutVisitCount(response, dto);
    }

    @ApiOperation(value = "新患者信息导出")
    @PostMapping("/exportNewPatientInfo")
    @AntiRefresh
    public void exportNewPatientInfo(HttpServletResponse response, @RequestBody OutVisitRecordDto dto) {
        // The tenant is forced to the caller's before the new-patient export is written to the
        // response.
        dto.setTenantId(commonRequest.getTenant());
        admissionService.exportNewPatientInfo(response, dto);
    }

    @ApiOperation(value = "根据条件查询医疗机构门诊日志列表信息")
    @PostMapping("/selectOutVisitRecordList")
    @AntiRefresh
    public ResponseData selectOutVisitRecordList(@RequestBody OutVisitRecordDto dto) {
        dto.setTenantId(commonRequest.getTenant());
        // Paging comes back as a MyBatis-Plus Page holding records and counts, which is wrapped in
        // ResponseData unchanged.
        Page<OutVisitRecordVo> page = admissionService.selectOutVisitRecordList(dto);
        return ResponseData.success(page);
    }

    /**
     * 挂号登记
     */
    @PostMapping("/registration")
    @UserOptLogger(operation = "挂号登记")
    @ApiOperation(value = "挂号登记", httpMethod = "POST", notes = "挂号登记")
    public ResponseData registration(@RequestBody QuickTreatementDto quickTreatementDto) {
        Integer tenantId = commonRequest.getTenant();
        // Only the tenant is stamped for registration. Unlike quickTreatement, no operator id or
        // name is set on the DTO here.
        quickTreatementDto.setTenantId(tenantId);
        // The service builds the ResponseData itself, including any failure result, so the
        // controller passes it through without inspecting it.
        return admissionService.registration(quickTreatementDto);
    }

    /**
     * 查询挂号费
     */
    @GetMapping("/queryRegFee")
    @ApiOperation(value = "查询挂号费", httpMethod = "GET", notes = "查询挂号费")
    public ResponseData queryRegFee(@RequestParam(value = "outpatientType",required = true) String outpatientType) {
        Integer tenantId = commonRequest.getTenant();
        // outpatientType is required, so Spring rejects a request without it before this runs. The
        // tenant travels as a separate argument.
        return admissionService.queryRegFee(outpatientType, tenantId);
    }

    /**
     * 快速接诊
     */
    @UserOptLogger(operation = "快速接诊")
    @PostMapping("/quickTreatement")
    @ApiOperation(value = "快速接诊", httpMethod = "POST", notes = "快速接诊")
    public ResponseData<AdmissionPatientVo> quickTreatement(@RequestBody QuickTreatementDto quickTreatementDto) {
        Integer tenantId = commonRequest.getTenant();
        quickTreatementDto.setTenantId(tenantId);
        // Operator id and name are taken from the current user, so the service records who
        // performed the quick reception, not a client-supplied value.
        quickTreatementDto.setOperatorId(commonRequest.getUserId());
        quickTreatementDto.setOperatorName(commonRequest.getUserName());
        return admissionService.quickTreatement(quickTreatementDto);
    }
    /**
     * 删除挂号登记记录
     */
    @UserOptLogger(operation = "删除挂号登记记录")
    @GetMapping("/deleteById")
    @ApiOperation(value = "删除挂号登记记录", httpMethod = "GET", notes = "删除挂号登记记录")
    public ResponseData deleteById(@RequestParam(value = "id",required = true) Integer id) {
        // The required id is the only value passed. A missing id is rejected by Spring before the
        // service is called.
        return admissionService.deleteById(id);
    }
    /**
     * 更新挂号登记
     */
    @PostMapping("/updateById")
    @ApiOperation(value = "更新挂号登记", httpMethod = "POST", notes = "更新挂号登记")
    public ResponseData updateById(@RequestBody AdmissionEntity admission) {
        // The update id and name are always set from the current user before the entity reaches
        // the service, overwriting any values in the body.
        admission.setUpdateId(commonRequest.getUserId());
        admission.setUpdateName(commonRequest.getUserName());
        return admissionService.updateById(admission);
    }
    /**
     * 查询挂号登记记录
     */
    @GetMapping("/queryById")
    @ApiOperation(value = "查询挂号登记记录", httpMethod = "GET", notes = "查询挂号登记记录")
    public ResponseData<AdmissionDetailVo> queryById(@RequestParam(value = "id",required = true) Integer id) {
        // The lookup is by id alone, and the service's response is returned unchanged.
        return admissionService.queryById(id);
    }

    @GetMapping("/queryByOutpatientNo")
    @ApiOperation(value = "根据就诊号查询挂号登记记录", httpMethod = "GET", notes = "查询挂号登记记录")
    public ResponseData<AdmissionDetailVo> queryByOutpatientNo(@RequestParam(value = "outpatientNo", required = true) String outpatientNo) {
        Integer tenantId = commonRequest.getTenant();
        // The outpatient number is looked up together with the caller's tenant, so the same number
        // in another tenant is not matched.
        return admissionService.queryByOutpatientNo(outpatientNo, tenantId);
    }

    /**
     * 查询挂号登记记录
     */
    @PostMapping("/queryAdmission")
    @ApiOperation(value = "查询挂号登记记录列表", httpMethod = "POST", notes = "查询挂号登记记录列表")
    public ResponseData<PageResult<AdmissionPatientVo>> queryAdmission(@RequestBody QueryAdmissionDto queryAdmissionDto) {
        Integer tenantId = commonRequest.getTenant();
        // The tenant is set on the query DTO. Paging and filtering fields come from the body and
        // are interpreted by the service.
        queryAdmissionDto.setTenantId(tenantId);
        return admissionService.queryAdmission(queryAdmissionDto);
    }

    /**
     * 查询就诊患者列表
     */
    @PostMapping("/queryAdmissionPatient")
    @ApiOperation(value = "今日患者", httpMethod = "POST", notes = "今日患者")
    public ResponseData<AdmissionPatientVo> queryAdmissionPatient(@RequestBody QueryAdmissionPatientDto queryTodayPatientDto) {
        queryTodayPatientDto.setTenantId(commonRequest.getTenant());
        // This endpoint delegates to the service's today-patients query, even though its path does
        // not say so.
        return admissionService.queryTodayAdmissionPatient(queryTodayPatientDto);
    }
    /**
     * 查询历史就诊患者列表
     */
    @PostMapping("/queryHistoryAdmissionPatient")
    @ApiOperation(value = "历史患者就诊数据", httpMethod = "POST", notes = "历史患者就诊数据")
    public ResponseData<PageResult<AdmissionPatientVo>> queryHistoryAdmissionPatient(@RequestBody QueryAdmissionDto queryAdmissionDto) {
        // The history query reuses QueryAdmissionDto with the caller's tenant and returns a paged
        // result.
        queryAdmissionDto.setTenantId(commonRequest.getTenant());
        return admissionService.queryHistoryAdmissionPatient(queryAdmissionDto);
    }

    /**
     *
     * 接诊
     */
    @UserOptLogger(operation = "接诊")
    @PostMapping("/v1/directReception")
    @ApiOperation(value = "直接接诊", httpMethod = "POST", notes = "接诊")
    public ResponseData<String> directReception(@RequestBody @Valid DirectReceptionDto directReceptionDto, BindingResult bindingResult) {
        // Because a BindingResult follows the @Valid argument, Spring does not throw on
        // violations. This check returns the first field error's default message and skips
        // stamping and the service call.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Tenant and operator identity are stamped only after validation passes.
        directReceptionDto.setTenantId(commonRequest.getTenant());
        directReceptionDto.setOperatorId(commonRequest.getUserId());
        directReceptionDto.setOperatorName(commonRequest.getUserName());
        return admissionService.directReception(directReceptionDto);
    }

    /**
     *
     * 归档
     */
    @PostMapping("/v1/archiving")
    @Operation(description = "归档")
    @ApiOperation(value = "归档", httpMethod = "POST", notes = "归档")
    public ResponseData<String> archiving(@RequestBody @Valid OutpatientInfomationDto parameter, BindingResult bindingResult) {
        // Same pattern as directReception: any validation failure returns the first field error's
        // message before the archive request reaches the service.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // The tenant and operator identity are set after validation, so the service archives under
        // the caller's tenant and records the caller as operator.
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        return admissionService.archiving(parameter);
    }

    /**
     *
     * 挂号单打印数据
     */
    @GetMapping("/v1/regFormData")
    @Operation(description = "挂号单打印数据")
    @ApiOperation(value = "挂号单打印数据", httpMethod = "GET", notes = "挂号单打印数据")
    public ResponseData<RegFormDataVo> regFormData(@RequestParam(value = "admIdOrOutpatientNo", required = true) String admIdOrOutpatientNo) {
        // The raw request string and the caller's tenant go straight to the service, which builds
        // the print data.
        return admissionService.regFormData(admIdOrOutpatientNo, commonRequest.getTenant());
    }
}
