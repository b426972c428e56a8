/*
 * Declares the treatment item service contract. It covers querying, saving and voiding items, the
 * execution task list and execution records, barcode printing on execution and on reprint,
 * inspection checklists and treatment sheet printing. Every method returns ResponseData, and paged
 * lists come back as PageResult rather than a MyBatis-Plus Page.
 */
package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.medicalRecord.ImplementDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryExecutionDto;
import com.eltavel.outpatient.api.dto.treatment.PrintItemsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryExecutionRecordsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryInspectionChecklistDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemRecordsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.dto.treatment.SaveTreatmentItemsDto;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmResVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryExecutionListVo;
import com.eltavel.outpatient.api.vo.treatment.PrintTemplateVo;
import com.eltavel.outpatient.api.vo.treatment.QueryExecutionRecordsVo;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsVo;

import java.util.List;

/**
 * QueryItemsDto feeds four methods, including voiding, and ImplementDto feeds both execution and
 * barcode reprint, so a change to either DTO reaches several operations.
 */
public interface TreatmentItemsService {
    /**
     * 根据条件查询查询项目列表
     */
    ResponseData<List<QueryItemsVo>> queryItems(QueryItemsDto dto);
    /**
     * 根据就诊号查询检查,检验项目列表
     */
    ResponseData<List<QueryFeeDetailsListVo>> queryItemsDetails(QueryItemsDto dto);

    /**
     * 保存数据
     */
    ResponseData<String> saveTreatmentItems(SaveTreatmentItemsDto dto);

    /**
     * 作废项目
     */
    ResponseData<String> voidItems(QueryItemsDto dto);


    /**
     * 根据条件任务表查询任务列表(治疗部分)
     */
    ResponseData<PageResult<QueryExecutionListVo>> queryExecutionList(QueryExecutionDto dto);

    /**
     * Pages item records through PageResult, like the execution list and execution record queries.
     */
    ResponseData<PageResult<QueryItemsVo>> queryItemRecords(QueryItemRecordsDto dto);






    /**
     * 执行时打印条码
     */
    ResponseData<String> implement(ImplementDto dto);

    /**
     * 重新打印条码
     */
    ResponseData<String> printBarcode(ImplementDto dto);

    /**
     * 检验检查单查询
     */
    ResponseData<List<QueryItemsVo>> queryInspectionChecklist(QueryInspectionChecklistDto dto);

    /**
     * 执行记录查询
     */
    ResponseData<PageResult<QueryExecutionRecordsVo>> queryExecutionRecords(QueryExecutionRecordsDto dto);

    /**
     * 治疗单打印
     */
    ResponseData<List<PrintTemplateVo>> printTreatment(PrintItemsDto dto);

    /**
     * Takes the same QueryItemsDto as queryItems but returns OutTreatmentDfmResVo rows instead of
     * QueryItemsVo.
     */
    ResponseData<List<OutTreatmentDfmResVo>> queryItemsByDianfumao(QueryItemsDto itemsDto);
}
