/*
 * Serves the medical record screens on top of BaseMapper CRUD for OutMedicalRecord. It looks up
 * drug types and system parameters for a tenant, and builds a patient's diagnosis and treatment
 * history together with per-type totals from the same QueryPatientMedicalDto.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryPatientMedicalDto;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecord;
import com.eltavel.outpatient.api.vo.medicalRecord.GetDrugTypeVo;
import com.eltavel.outpatient.api.vo.medicalRecord.GetSysParamVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiagnosisTotalsVo;
import com.eltavel.outpatient.api.vo.medicalRecord.QueryDiagnosisTreatmentRecordsVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutMedicalRecordMapper extends BaseMapper<OutMedicalRecord> {

    /**
     * Looks up the type of several drugs at once; the drug IDs are strings and are scoped by
     * tenant.
     */
    List<GetDrugTypeVo> selectDrugTypeByIds(@Param("tenantId") Integer tenantId, @Param("drugIds") List<String> drugIds);

    /**
     * Reads one system parameter by its name for a tenant.
     */
    GetSysParamVo selectParamByName(@Param("tenantId") Integer tenantId, @Param("paramName") String paramName);

    /**
     * This query and queryDiagnosisTypeSize take the same dto, so a caller can show a list and its
     * per-type counts from one filter.
     */
    List<QueryDiagnosisTreatmentRecordsVo> queryDiagnosisTreatmentRecords(@Param("dto") QueryPatientMedicalDto dto);

    List<QueryDiagnosisTotalsVo> queryDiagnosisTypeSize(@Param("dto") QueryPatientMedicalDto dto);
}
