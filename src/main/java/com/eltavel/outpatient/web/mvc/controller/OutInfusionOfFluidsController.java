/*
 * Exposes POST endpoints for outpatient infusion records. One endpoint advances an infusion
 * through dispensing, checking, starting and ending. Two endpoints read records, one as a list and
 * one by page. One endpoint saves record changes. Every handler copies the tenant from
 * CommonRequest into the request DTO before calling OutInfusionOfFluidsService, and the two write
 * handlers also copy the operator id and name. Each handler wraps its result in
 * ResponseData.success.
 */
package com.eltavel.outpatient.web.mvc.controller;

import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionListDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionPageDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.OperateInfusionDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.SaveInfusionOfFluidsDto;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.web.aspect.UserOptLogger;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.service.OutInfusionOfFluidsService;

import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 门诊输液Controller
 */
@RestController
@RequestMapping("/infusionOfFluids")
public class OutInfusionOfFluidsController {
    /**
     * Supplies the caller's tenant, user id and user name for each request.
     */
    @Autowired
    private CommonRequest commonRequest;

    @Autowired
    private OutInfusionOfFluidsService outInfusionOfFluidsService;

    /**
     * 配药、核对、开始输液、结束输液
     */
    @ApiOperation("配药、核对、开始输液、结束输液")
    @PostMapping("/operateInfusion")
    public ResponseData operateInfusion(@RequestBody @Valid OperateInfusionDto dto) {
        // Tenant and operator fields are overwritten from the request context, so any values sent
        // in the body are replaced.
        dto.setTenantId(commonRequest.getTenant());
        dto.setOperatorId(commonRequest.getUserId());
        dto.setOperatorName(commonRequest.getUserName());
        // The message is the service's return value converted to text by string concatenation,
        // followed by the success suffix.
        return ResponseData.success(outInfusionOfFluidsService.operateInfusion(dto) + "成功！");
    }

    /**
     * 根据门诊号查询对应的患者门诊输液单记录列表信息
     */
    @ApiOperation("根据门诊号查询对应的患者门诊输液单记录列表信息")
    @PostMapping("/selectListByOutpatientNo")
    public ResponseData selectListByOutpatientNo(@RequestBody @Valid GetInfusionListDto dto) {
        // Read endpoints set only the tenant; no operator identity is attached.
        dto.setTenantId(commonRequest.getTenant());
        return ResponseData.success(outInfusionOfFluidsService.selectListByOutpatientNo(dto));
    }

    /**
     * 分页查询患者门诊输液单记录
     */
    @ApiOperation("分页查询患者门诊输液单记录")
    @PostMapping("/selectPageList")
    public ResponseData selectPageList(@RequestBody GetInfusionPageDto dto) {
        // This DTO carries no @Valid, so its bean-validation constraints are not checked before
        // the page query.
        dto.setTenantId(commonRequest.getTenant());
        return ResponseData.success(outInfusionOfFluidsService.selectPageList(dto));
    }

    /**
     * 操作门诊输液单记录
     */
    @ApiOperation("操作门诊输液单记录")
    @PostMapping("/operateInfusionOfFluids")
    @UserOptLogger(operation = "新增门诊输液单记录")
    public ResponseData operateInfusionOfFluids(@RequestBody @Valid SaveInfusionOfFluidsDto dto) {
        dto.setTenantId(commonRequest.getTenant());
        dto.setOperatorId(commonRequest.getUserId());
        dto.setOperatorName(commonRequest.getUserName());
        // The service call returns nothing used here; the fixed success message is sent once it
        // completes without throwing.
        outInfusionOfFluidsService.operateInfusionOfFluids(dto);
        return ResponseData.success("门诊输液单记录操作成功！");
    }
}
