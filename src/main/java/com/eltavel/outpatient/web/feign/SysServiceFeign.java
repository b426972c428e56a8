package com.eltavel.outpatient.web.feign;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.SysMaterialInventoryOutSaveDto;
import com.eltavel.outpatient.api.sysModel.request.SysDeptDto;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDrugPharmacyOutDto;
import com.eltavel.outpatient.api.sysModel.request.SysDrugPharmacySimpleDto;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDepartmentVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDrugPharmacySimpleVo;
import com.eltavel.outpatient.api.sysModel.respones.SysTreatmentItemVo;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.SysMaterialInventoryVo;
import com.eltavel.outpatient.api.vo.SysParamVo;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * HIS系统服务：医生、科室、字典值、药品与药房库存、物资、系统参数、收费项目
 */
@FeignClient(name = "sys-service", url = "${remote-services.sys-url}")
public interface SysServiceFeign {

    /**
     * 按ID查询医生信息（含医保贯标码）
     */
    @PostMapping("/doctor/byId")
    ResponseData<SysDoctorIdVo> doctorById(@RequestBody SysDoctorDto sysDoctorDto);

    /**
     * 按ID查询医生信息，医生未启用时返回失败
     */
    @PostMapping("/doctor/new/byId")
    ResponseData<SysDoctorIdVo> newDoctorById(@RequestBody SysDoctorDto sysDoctorDto);

    /**
     * 按ID查询科室信息
     */
    @PostMapping("/dept/byId")
    ResponseData<SysDepartmentVo> deptInfoById(@RequestBody SysDeptDto sysDeptDto);

    /**
     * 按字典类型及字典值分页查询字典值
     */
    @PostMapping("/dict/value/page")
    ResponseData<Page<SysDictValueVo>> sysDictValueById(@RequestBody SysDictValueDTO sysDictValueDTO,
                                                        @RequestHeader("tenantId") String tenantId);

    /**
     * 按药品ID查询药品（不查库存）
     */
    @PostMapping("/drug/searchByIds")
    ResponseData<Object> sysDrugSearchByIds(@RequestBody List<String> ids, @RequestHeader("tenantId") String tenantId);

    /**
     * 按药品ID查询药房药品及库存
     */
    @PostMapping("/drug/pharmacy/outSearchByIds")
    ResponseData<List<SysDrugPharmacySimpleVo>> sysDrugPharmacyOutSearchByIds(@RequestBody SysEasyEntity sysEasyEntity,
                                                                             @RequestHeader("tenantId") String tenantId);

    /**
     * 按药品ID查询自备药品
     */
    @PostMapping("/drug/drugIds")
    ResponseData<Object> sysDrugDrugIds(@RequestBody List<String> ids, @RequestHeader("tenantId") String tenantId);

    /**
     * 按药品ID查询药品详情
     */
    @PostMapping("/drug/details")
    ResponseData<SysDrugEntity> drugIdDetails(@RequestBody SysDrugEntity sysDrugEntity, @RequestHeader("tenantId") Integer tenantId);

    /**
     * 按药品ID查询药品详情，药品未启用时返回失败
     */
    @PostMapping("/drug/new/details")
    ResponseData<SysDrugEntity> newDrugIdDetails(@RequestBody SysDrugEntity sysDrugEntity, @RequestHeader("tenantId") Integer tenantId);

    /**
     * 按内部编码查询药品
     */
    @PostMapping("/drug/internalCodes")
    ResponseData<List<SysDrugEntity>> sysDrugInternalCodes(@RequestBody List<String> internalCodes,
                                                           @RequestHeader("tenantId") Integer tenantId);

    /**
     * 按处方号查询药房出库单
     */
    @PostMapping("/drug/pharmacy/out/byPrescription")
    ResponseData<Object> sysDrugPharmacyOutSelectByPrescriptionId(@RequestBody SysEasyEntity sysEasyEntity);

    /**
     * 处方出库：扣减药房库存，返回出库单ID
     */
    @PostMapping("/drug/pharmacy/out/save")
    ResponseData<String> sysDrugPharmacyOutSave(@RequestBody SysDrugPharmacyOutDto sysDrugPharmacyOutDto,
                                                @RequestHeader("tenantId") String tenantId);

    /**
     * 药房出库单状态变更（发药确认、作废回退库存、退药回库），无出库单ID时按处方号
     */
    @PostMapping("/drug/pharmacy/out/updateStatus")
    ResponseData<String> sysDrugPharmacyOutUpdateStatus(@RequestBody SysDrugPharmacyOutDto sysDrugPharmacyOutDto,
                                                        @RequestHeader("tenantId") String tenantId);

    /**
     * 查询处方某药品在药房的批次出入库数量
     */
    @PostMapping("/drug/pharmacy/numberSearch")
    ResponseData<List<Map<String, Object>>> numberSearch(@RequestBody SysDrugPharmacySimpleDto sysDrugPharmacySimpleDto,
                                                         @RequestHeader("tenantId") String tenantId);

    /**
     * 按参数名查询系统参数
     */
    @GetMapping("/param/byName")
    ResponseData<SysParamVo> sysParamSelectByName(@RequestParam("name") String name, @RequestHeader("tenantId") Integer tenantId);

    /**
     * 按出库单ID查询物资出库明细
     */
    @GetMapping("/material/inventory/select")
    ResponseData<List<SysMaterialInventoryVo>> sysMaterialInventorySelect(@RequestParam("inventoryId") String inventoryId);

    /**
     * 物资出库保存，返回出库单
     */
    @PostMapping("/material/inventory/out/save")
    ResponseData<Object> sysMaterialInventoryOutSave(@RequestBody SysMaterialInventoryOutSaveDto sysMaterialInventoryOutSaveDto);

    /**
     * 按项目ID查询治疗项目及其收费项
     */
    @PostMapping("/treatment/item/withChargeItems")
    ResponseData<List<SysTreatmentItemVo>> selectListWithChargeItems(@RequestBody Integer[] ids);
}
