/*
 * Declares the outpatient infusion service contract. Writes go through two operate methods, and
 * reads come back either as a single view object or as a MyBatis-Plus Page of rows.
 */
package com.eltavel.outpatient.web.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionListDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.GetInfusionPageDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.OperateInfusionDto;
import com.eltavel.outpatient.api.dto.infusionOfFluids.SaveInfusionOfFluidsDto;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfsuionVo;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfusionPageVo;

public interface OutInfusionOfFluidsService {
    String operateInfusion(OperateInfusionDto dto);


    GetInfsuionVo selectListByOutpatientNo(GetInfusionListDto dto);

    /**
     * Returns a MyBatis-Plus Page, which carries the records together with their paging totals.
     */
    Page<GetInfusionPageVo> selectPageList(GetInfusionPageDto dto);

    void operateInfusionOfFluids(SaveInfusionOfFluidsDto dto);
}
