/*
 * MyBatis mapper for registration records. BaseMapper supplies the generic CRUD on
 * AdmissionEntity, and each declared method runs the MyBatis statement of the same name.
 * Parameters are reached by their @Param names, so the fields of a dto argument are read as
 * dto.field. The two list methods that take a Page are paged by the interceptor that
 * MybatisPlusConfig registers.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.admission.OutVisitAllRecordDto;
import com.eltavel.outpatient.api.dto.admission.OutVisitRecordDto;
import com.eltavel.outpatient.api.dto.admission.OutpatientWorkloadDto;
import com.eltavel.outpatient.api.dto.admission.QueryAdmissionDto;
import com.eltavel.outpatient.api.dto.admission.QueryAdmissionPatientDto;
import com.eltavel.outpatient.api.dto.admission.QueryReadyVisitDto;
import com.eltavel.outpatient.api.dto.admission.QueryRevenueDto;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.vo.admission.AdmissionPatientVo;
import com.eltavel.outpatient.api.vo.admission.ExportPatientHistoryDiag;
import com.eltavel.outpatient.api.vo.admission.ExportRevenueVo;
import com.eltavel.outpatient.api.vo.admission.ExportVisitCount;
import com.eltavel.outpatient.api.vo.admission.OutVisitAllRecordVo;
import com.eltavel.outpatient.api.vo.admission.OutVisitRecordVo;
import com.eltavel.outpatient.api.vo.admission.OutpatientWorkloadVo;
import com.eltavel.outpatient.api.vo.admission.QueryReadyVisitVo;
import com.eltavel.outpatient.api.vo.admission.QueryRevenueVo;
import com.eltavel.outpatient.api.vo.inFusionOfFluids.GetInfsuionVo;

import java.math.BigDecimal;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AdmissionMapper extends BaseMapper<AdmissionEntity> {

    GetInfsuionVo selectByOutpatientNo(@Param("tenantId") Integer tenantId, @Param("outpatientNo") String outpatientNo);

    AdmissionEntity queryAdmissionByOutpatientNoOne(@Param("outpatientNo") String outpatientNo, @Param("tenantId") Integer tenantId);

    AdmissionEntity queryAdmissionByOutpatientNo(@Param("outpatientNo") String outpatientNo, @Param("tenantId") Integer tenantId);

    /**
     * 按挂号ID或门诊号查询挂号记录
     */
    AdmissionEntity queryAdmissionByIdOrOutpatientNo(@Param("admIdOrOutpatientNo") String admIdOrOutpatientNo, @Param("tenantId") Integer tenantId);

    List<AdmissionPatientVo> queryAdmission(@Param("dto") QueryAdmissionDto dto);

    List<AdmissionPatientVo> queryTodayAdmissionPatient(@Param("dto") QueryAdmissionPatientDto dto);

    List<AdmissionPatientVo> queryHistoryAdmissionPatient(@Param("dto") QueryAdmissionDto dto);

    List<ExportPatientHistoryDiag> selectPatientHistoryDiag(@Param("dto") OutVisitAllRecordDto dto);

    /**
     * The by-doctor and by-department variants take the same QueryRevenueDto, so a new filter
     * field must be read in each statement to apply to both.
     */
    List<ExportRevenueVo> exportRevenueListByDoctor(@Param("dto") QueryRevenueDto dto);

    List<ExportRevenueVo> exportRevenueListByDept(@Param("dto") QueryRevenueDto dto);

    /**
     * Returns a single value as BigDecimal, which keeps money amounts exact rather than using a
     * floating type.
     */
    BigDecimal getYearTotalRevenue(@Param("dto") QueryRevenueDto dto);

    List<QueryRevenueVo> selectRevenueListGroupByDoctor(@Param("dto") QueryRevenueDto dto);

    List<QueryRevenueVo> selectRevenueListGroupByDept(@Param("dto") QueryRevenueDto dto);

    List<QueryReadyVisitVo> selectReadyVisitList(@Param("dto") QueryReadyVisitDto dto);

    List<OutpatientWorkloadVo> selectOutpatientWorkload(@Param("dto") OutpatientWorkloadDto dto);

    List<OutVisitAllRecordVo> selectAllList(Page<OutVisitAllRecordVo> page, @Param("dto") OutVisitAllRecordDto dto);

    List<ExportVisitCount> selectVisitCount(@Param("dto") OutVisitRecordDto dto);

    /**
     * Paged the same way as selectAllList.
     */
    List<OutVisitRecordVo> selectOutVisitRecordList(Page<OutVisitRecordVo> page, @Param("dto") OutVisitRecordDto dto);
}
