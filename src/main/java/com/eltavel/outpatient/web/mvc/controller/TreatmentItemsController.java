/*
 * Exposes POST endpoints under /treatmentItems for listing, saving, voiding, executing and
 * printing treatment items and for exporting item records as spreadsheets. Most handlers follow
 * one path: check the validation result, overwrite identity fields on the request object with
 * values from CommonRequest, then hand the object to TreatmentItemsService and return its
 * ResponseData unchanged. The two export handlers instead fetch every matching record in one
 * oversized page, turn coded sex and payment status values into Chinese labels, and write the file
 * straight to the HttpServletResponse through EasyExcelUtil. The only state is the two injected
 * beans.
 */
package com.eltavel.outpatient.web.mvc.controller;

import com.eltavel.outpatient.api.dto.medicalRecord.ImplementDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryExecutionDto;
import com.eltavel.outpatient.api.dto.treatment.PrintItemsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryExecutionRecordsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryInspectionChecklistDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemRecordsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.dto.treatment.SaveTreatmentItemsDto;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.excel.ExcelQueryItemsVo;
import com.eltavel.outpatient.api.util.BeanUtil;
import com.eltavel.outpatient.api.util.EasyExcelUtil;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmResVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryExecutionListVo;
import com.eltavel.outpatient.api.vo.treatment.PrintTemplateVo;
import com.eltavel.outpatient.api.vo.treatment.QueryExecutionRecordsVo;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsExport;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsVo;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.service.TreatmentItemsService;

import io.swagger.annotations.ApiOperation;
import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * (TreatmentItems)表控制层
 *
 */
@RestController
@RequestMapping("/treatmentItems")
public class TreatmentItemsController {
    /**
     * 服务对象
     */
    @Autowired
    private TreatmentItemsService treatmentItemsService;
    /**
     * Supplies the tenant, user id and user name for the current request; handlers copy these over
     * whatever the request body carried, so the body cannot choose them.
     */
    @Autowired
    private CommonRequest commonRequest;

    /**
     * 门诊号查询列表
     */
    @PostMapping("/v1/queryItems")
    @Operation( description = "门诊号查询项目列表")
    @ApiOperation(value = "门诊号查询项目列表", httpMethod = "POST",notes = "门诊号查询项目列表")
    public ResponseData<List<QueryItemsVo>> queryItems(@RequestBody @Valid QueryItemsDto parameter, BindingResult bindingResult){
        // Only the first field error's default message is returned, even when several constraints
        // fail.
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // The tenant is stamped after validation, so validation runs against the body's own tenant
        // value, not the one the service receives.
        parameter.setTenantId(commonRequest.getTenant());
        return treatmentItemsService.queryItems(parameter);
    }

    /**
     * 面单打印需要的碘伏帽列表查询
     */
    @PostMapping("/v1/queryItems/by/dianfumao")
    @Operation( description = "面单打印需要的碘伏帽列表查询")
    @ApiOperation(value = "面单打印需要的碘伏帽列表查询", httpMethod = "POST",notes = "面单打印需要的碘伏帽列表查询")
    public ResponseData<List<OutTreatmentDfmResVo>> queryItemsByDianfumao(@RequestBody QueryItemsDto queryItemsDto,
                                                                          BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Same tenant stamping as queryItems; the service call is the only difference.
        queryItemsDto.setTenantId(commonRequest.getTenant());
        return treatmentItemsService.queryItemsByDianfumao(queryItemsDto);
    }



    /**
     * 项目id查询详情
     */
    @PostMapping("/v1/queryItemsDetails")
    @Operation( description = "项目id查询详情")
    @ApiOperation(value = "项目id查询详情", httpMethod = "POST",notes = "项目id查询详情")
    public ResponseData<List<QueryFeeDetailsListVo>> queryItemsDetails(@RequestBody @Valid QueryItemsDto parameter, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Detail lookup shares QueryItemsDto with queryItems, so its validation constraints are
        // the same as the list query's.
        parameter.setTenantId(commonRequest.getTenant());
        return treatmentItemsService.queryItemsDetails(parameter);
    }

    /**
     * 保存治疗项目
     */
    @PostMapping("/v1/saveTreatmentItems")
    @Operation( description = "保存治疗项目")
    @ApiOperation(value = "保存治疗项目", httpMethod = "POST",notes = "保存治疗项目")
    public ResponseData<String> saveTreatmentItems(@RequestBody @Valid SaveTreatmentItemsDto parameter, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // A save also records who did it: the operator id and name come from the request context,
        // not from the client.
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        return treatmentItemsService.saveTreatmentItems(parameter);
    }

    /**
     * 项目id作废
     */
    @PostMapping("/v1/voidItems")
    @Operation( description = "项目id作废")
    @ApiOperation(value = "项目id作废", httpMethod = "POST",notes = "项目id作废")
    public ResponseData<String> voidItems(@RequestBody @Valid QueryItemsDto parameter, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Voiding reuses QueryItemsDto and passes only the tenant; no operator identity is stamped
        // here, unlike save and implement.
        parameter.setTenantId(commonRequest.getTenant());
        return treatmentItemsService.voidItems(parameter);
    }

    /**
     * 查询执行列表
     */
    @PostMapping("/v1/queryExecutionList")
    @Operation( description = "查询执行列表")
    @ApiOperation(value = "查询执行列表", httpMethod = "POST",notes = "查询执行列表")
    public ResponseData<PageResult<QueryExecutionListVo>> queryExecutionList(@RequestBody @Valid QueryExecutionDto parameter, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // The operator identity is set even though this is a query, so the service receives the
        // current user along with the tenant.
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        return treatmentItemsService.queryExecutionList(parameter);
    }

    /**
     * 执行
     */
    @PostMapping("/v1/implement")
    @Operation( description = "执行")
    @ApiOperation(value = "执行", httpMethod = "POST",notes = "执行")
    public ResponseData<String> implement(@RequestBody @Valid ImplementDto parameter, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Executing an item stamps tenant, operator id and operator name before delegating, the
        // same as save.
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        return treatmentItemsService.implement(parameter);
    }

    /**
     * 历史检测检验列表
     */
    @PostMapping("/v1/queryInspectionChecklist")
    @Operation( description = "历史检测检验列表")
    @ApiOperation(value = "历史检测检验列表", httpMethod = "POST",notes = "历史检测检验列表")
    public ResponseData<List<QueryItemsVo>> queryInspectionChecklist(@RequestBody @Valid QueryInspectionChecklistDto parameter, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Only the tenant is overwritten; any patient or date filters in the body reach the
        // service as sent.
        parameter.setTenantId(commonRequest.getTenant());
        return treatmentItemsService.queryInspectionChecklist(parameter);
    }
    /**
     * 查询执行记录
     */
    @PostMapping("/v1/queryExecutionRecords")
    @Operation( description = "查询执行记录")
    @ApiOperation(value = "查询执行记录", httpMethod = "POST",notes = "查询执行记录")
    public ResponseData<PageResult<QueryExecutionRecordsVo>> queryExecutionRecords(@RequestBody @Valid QueryExecutionRecordsDto parameter, BindingResult bindingResult){
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Paging fields in QueryExecutionRecordsDto pass through untouched; the service builds the
        // PageResult.
        parameter.setTenantId(commonRequest.getTenant());
        return treatmentItemsService.queryExecutionRecords(parameter);
    }

    /**
     * 打印条码
     */
    @PostMapping("/v1/printBarcode")
    @Operation( description = "打印条码")
    @ApiOperation(value = "打印条码", httpMethod = "POST",notes = "打印条码")
    public ResponseData<String> printBarcode(@RequestBody @Valid ImplementDto parameter, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // Barcode printing reuses ImplementDto, so it carries the same operator identity as an
        // execution.
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        return treatmentItemsService.printBarcode(parameter);
    }

    /**
     * 打印项目
     */
    @PostMapping("/v1/printTreatment")
    @Operation( description = "打印项目")
    @ApiOperation(value = "打印项目", httpMethod = "POST",notes = "打印项目")
    public ResponseData<List<PrintTemplateVo>> printTreatment(@RequestBody @Valid PrintItemsDto parameter, BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            return ResponseData.error(bindingResult.getFieldError().getDefaultMessage());
        }
        // The service returns the filled print templates as a list; this handler only adds tenant
        // and operator identity.
        parameter.setTenantId(commonRequest.getTenant());
        parameter.setOperatorId(commonRequest.getUserId());
        parameter.setOperatorName(commonRequest.getUserName());
        return treatmentItemsService.printTreatment(parameter);
    }

    /**
     * 查询执行列表
     */
    @PostMapping("/v1/queryItemRecords")
    @Operation( description = "查询执行列表")
    @ApiOperation(value = "查询执行列表", httpMethod = "POST",notes = "查询执行列表")
    public ResponseData<PageResult<QueryItemsVo>> queryItemRecords(@RequestBody @Valid QueryItemRecordsDto parameter){
        // With no BindingResult parameter, a failed @Valid check makes Spring throw
        // MethodArgumentNotValidException before this method runs, instead of returning
        // ResponseData.error as the other handlers do.
        parameter.setTenantId(commonRequest.getTenant());
        return treatmentItemsService.queryItemRecords(parameter);
    }



    /**
     * 查询执行列表
     */
    @PostMapping("/v1/queryItemRecordsExcel")
    @Operation( description = "查询执行列表")
    @ApiOperation(value = "查询执行列表", httpMethod = "POST",notes = "查询执行列表")
    public void queryItemRecordsExcel(HttpServletResponse response,@RequestBody @Valid QueryItemRecordsDto parameter){
        // As in queryItemRecords, a validation failure throws before the body runs, because no
        // BindingResult follows the parameter.
        parameter.setTenantId(commonRequest.getTenant());
        //导出数据不关心分页数据
        parameter.setSize(999999999);
        // The query type "excel" is passed on to the service so it can tell this call apart from
        // the paged list call; the current page is left as the client sent it.
        parameter.setQueryType("excel");
        ResponseData<PageResult<QueryItemsVo>> pageResultResponseData = treatmentItemsService.queryItemRecords(parameter);
        // Reads the data's record list directly, so the service must return a non-null PageResult
        // for the export to proceed.
        List<QueryItemsVo> records = pageResultResponseData.getData().getRecords();
        // Labels are rewritten on the QueryItemsVo objects themselves before copying, because the
        // copy below carries only property values.
        records.forEach(item -> {
            Integer paymentStatus = item.getPaymentStatus();
            if (paymentStatus != null) {
                // The numeric status is looked up in PaymentStatusEnum, and its description fills
                // the separate paymentStatusStr field; the numeric value stays as it is.
                PaymentStatusEnum valueEnum = PaymentStatusEnum.getValueEnum(paymentStatus);
                String desc = valueEnum.getDesc();
                item.setPaymentStatusStr(desc);
            }
            // Sex codes are replaced in place: "1" becomes 男 (male) and "2" becomes 女 (female);
            // blank values and any other code are written out unchanged.
            String patientSex = item.getPatientSex();
            if (StringUtil.isNotBlank(patientSex)) {
                if (patientSex.equals("1")) {
                    item.setPatientSex("男");
                } else if (patientSex.equals("2")) {
                    item.setPatientSex("女");

                }
            }
        });
        // Copies each labelled record into ExcelQueryItemsVo, the class whose fields define the
        // spreadsheet columns; any field not on that class is dropped.
        List<ExcelQueryItemsVo> excelQueryItemsVos = BeanUtil.copyList(records, ExcelQueryItemsVo.class);
        // Writes the workbook to the response, using the same text for the file name and the sheet
        // name.
        EasyExcelUtil.exportExcel(response,"诊疗记录","诊疗记录",excelQueryItemsVos,ExcelQueryItemsVo.class);
    }


    /**
     * 导出执行列表
     */
    @PostMapping("/v1/exportItemRecords")
    @Operation( description = "导出执行列表")
    @ApiOperation(value = "导出执行列表", httpMethod = "POST",notes = "导出执行列表")
    public void exportItemRecords(HttpServletResponse response, @RequestBody @Valid QueryItemRecordsDto parameter){
        parameter.setTenantId(commonRequest.getTenant());
        // Forces the first page with a size of 9999999, so a single page holds every matching
        // record whatever paging the client sent.
        parameter.setCurrent(1);
        parameter.setSize(9999999);

        ResponseData<PageResult<QueryItemsVo>> pageResultResponseData = treatmentItemsService.queryItemRecords(parameter);
        List<QueryItemsVo> records = pageResultResponseData.getData().getRecords();
        List<QueryItemsExport> collect = records.stream().map(map -> {
            QueryItemsExport queryItemsExport = new QueryItemsExport();
            // Spring's copyProperties copies a property only when the types are assignable;
            // paymentStatus is set from strings below, so the Integer source value is not copied
            // and the switch fills it.
            BeanUtils.copyProperties(map, queryItemsExport);
            String patientSex = queryItemsExport.getPatientSex();
            // Comparing from the literal side means a null patientSex is handled without a null
            // check: "1" becomes 男, "2" becomes 女, and anything else keeps the copied value.
            if ("1".equals(patientSex)) {
                queryItemsExport.setPatientSex("男");
            } else if ("2".equals(patientSex)) {
                queryItemsExport.setPatientSex("女");
            }
            Integer paymentStatus = map.getPaymentStatus();
            if (paymentStatus != null) {
                // Maps status codes to labels: 10 to 待付款 (awaiting payment), 20 to 已支付 (paid), 25
                // to 已退款[部分退款] (partly refunded) and 30 to 已退款[全额退款] (fully refunded); for example
                // a record with status 25 exports as 已退款[部分退款], and any other code leaves the
                // column empty.
                switch (paymentStatus) {
                    case 10:
                        queryItemsExport.setPaymentStatus("待付款");
                        break;
                    case 20:
                        queryItemsExport.setPaymentStatus("已支付");
                        break;
                    case 25:
                        queryItemsExport.setPaymentStatus("已退款[部分退款]");
                        break;
                    case 30:
                        queryItemsExport.setPaymentStatus("已退款[全额退款]");
                        break;
                }
            }
            return queryItemsExport;
        }).collect(Collectors.toList());
        // The file is named 执行列表 and its single sheet is named "sheet", with columns taken from
        // QueryItemsExport.
        EasyExcelUtil.exportExcel(response, "执行列表", "sheet", collect, QueryItemsExport.class);
    }

}
