/*
 * Persists and reads prescription drug rows (OutPrescriptionDrug). Beyond BaseMapper CRUD it adds
 * a batch insert, a status lookup against the drug dictionary, a lookup across several outpatient
 * numbers, and a query for drugs on prescriptions to be voided. DTO filters are bound as param and
 * lists as list or outpatientNos.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.dto.prescription.GetDrugStatusDto;
import com.eltavel.outpatient.api.dto.prescription.VoidPrescriptionDto;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.vo.prescription.GetDrugStatusVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutPrescriptionDrugMapper extends BaseMapper<OutPrescriptionDrug> {

    /**
     * 批量新增处方药品
     */
    int batchInsert(@Param("list") List<OutPrescriptionDrug> list);

    /**
     * 处方药品在药品字典中的状态
     */
    List<GetDrugStatusVo> getDrugStatus(@Param("param") GetDrugStatusDto dto);

    /**
     * 多个门诊号的有效处方药品
     */
    List<OutPrescriptionDrug> selectListByOutpatientNos(@Param("outpatientNos") List<String> outpatientNos);

    /**
     * 超期未缴费需作废的处方药品
     */
    List<OutPrescriptionDrug> selectVoidPrescList(@Param("param") VoidPrescriptionDto dto);
}
