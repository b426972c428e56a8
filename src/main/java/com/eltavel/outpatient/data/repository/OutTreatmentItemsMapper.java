/*
 * Reads treatment items on top of BaseMapper CRUD for OutTreatmentItems. It returns item rows,
 * execution lists, item records, inspection checklists, OutTreatmentDfmVo rows and enabled-status
 * rows. Several of these views share QueryItemsVo.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryExecutionDto;
import com.eltavel.outpatient.api.dto.treatment.GetTreatmentItemStatusDto;
import com.eltavel.outpatient.api.dto.treatment.QueryInspectionChecklistDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemRecordsDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmVo;
import com.eltavel.outpatient.api.vo.prescription.QueryExecutionListVo;
import com.eltavel.outpatient.api.vo.treatment.GetTreatmentItemStatusVo;
import com.eltavel.outpatient.api.vo.treatment.QueryItemsVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutTreatmentItemsMapper extends BaseMapper<OutTreatmentItems> {

    /**
     * The only query here whose DTO is bound as dto, so its XML reads fields as dto.x, while the
     * other methods use bare property names.
     */
    List<QueryItemsVo> queryItems(@Param("dto") QueryItemsDto dto);

    /**
     * Returns QueryExecutionListVo rows for a QueryExecutionDto; the DTO is unannotated, so the
     * XML uses its properties directly.
     */
    List<QueryExecutionListVo> queryExecutionList(QueryExecutionDto dto);

    List<QueryItemsVo> queryItemRecords(QueryItemRecordsDto dto);

    List<QueryItemsVo> queryInspectionChecklist(QueryInspectionChecklistDto dto);

    /**
     * Takes the same QueryItemsDto as queryItems but unannotated, so the two XML statements cannot
     * share field references unchanged.
     */
    List<OutTreatmentDfmVo> queryItemsByDianfuma(QueryItemsDto dto);

    /**
     * 查询项目的启用状态（项目订单的处方号为项目ID）
     */
    List<GetTreatmentItemStatusVo> getTreatmentItemStatus(GetTreatmentItemStatusDto dto);
}
