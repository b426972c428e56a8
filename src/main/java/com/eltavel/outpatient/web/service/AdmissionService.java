/*
 * Declares the outpatient admission operations that the web layer and the message consumers call.
 * These cover registration, quick treatment, direct reception and cancellation, queries for
 * today's and past patients, archiving, and registration-fee data. It also declares revenue,
 * workload and visit-count reports. Results come in several shapes: ResponseData wrappers,
 * MyBatis-Plus Page objects, plain lists, a bare entity, or an Integer from the two cancel
 * methods. The registration method is the one the RocketMQ booking listener calls.
 */
package com.eltavel.outpatient.web.service;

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
import com.eltavel.outpatient.api.vo.admission.OutVisitAllRecordVo;
import com.eltavel.outpatient.api.vo.admission.OutVisitRecordVo;
import com.eltavel.outpatient.api.vo.admission.OutpatientWorkloadVo;
import com.eltavel.outpatient.api.vo.admission.QueryReadyVisitVo;
import com.eltavel.outpatient.api.vo.admission.QueryRevenueVo;
import com.eltavel.outpatient.api.vo.admission.RegFormDataVo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Lookups by outpatient number come in two forms: one wraps a detail view in ResponseData, and the
 * other returns the raw AdmissionEntity for internal callers.
 */
public interface AdmissionService {
    /**
     * Each export method returns nothing and writes its output straight to the given
     * HttpServletResponse, using the same filter DTO as the matching query method.
     */
    void exportPatientHistoryDiag(HttpServletResponse response, OutVisitAllRecordDto dto);

    void exportRevenue(HttpServletResponse response, QueryRevenueDto dto);

    /**
     * The yearly revenue total is scoped to the given tenant and returned as a BigDecimal, so
     * amounts keep exact decimal precision.
     */
    BigDecimal getYearTotalRevenue(Integer tenantId);

    List<QueryRevenueVo> selectRevenueList(QueryRevenueDto dto);

    List<QueryReadyVisitVo> selectReadyVisitList(QueryReadyVisitDto dto);

    void exportOutpatientWorkload(HttpServletResponse response, OutpatientWorkloadDto dto);

    List<OutpatientWorkloadVo> selectOutpatientWorkload(OutpatientWorkloadDto dto);

    /**
     * Returns a MyBatis-Plus Page, so paging settings come in through the DTO and the result
     * carries totals as well as rows.
     */
    Page<OutVisitAllRecordVo> selectAllList(OutVisitAllRecordDto dto);

    void exportOutVisitCount(HttpServletResponse response, OutVisitRecordDto dto);

    void exportNewPatientInfo(HttpServletResponse response, OutVisitRecordDto dto);

    Page<OutVisitRecordVo> selectOutVisitRecordList(OutVisitRecordDto dto);

    /**
     * 主键删除
     */
    ResponseData deleteById(int id);

    /**
     * 更新数据
     */
    ResponseData updateById(AdmissionEntity record);

    /**
     * The id is a primitive int, so callers cannot pass null here or to deleteById.
     */
    ResponseData<AdmissionDetailVo> queryById(int id);

    /**
     * Paged results are wrapped twice, in PageResult and then ResponseData, unlike the
     * Page-returning list methods above.
     */
    ResponseData<PageResult<AdmissionPatientVo>> queryAdmission(QueryAdmissionDto dto);


    /**
     * 分诊挂号
     */
    ResponseData registration(QuickTreatementDto dto);

    /**
     * 快速就诊
     */
    ResponseData<AdmissionPatientVo> quickTreatement(QuickTreatementDto dto);

    /**
     * 查询当天就诊患者
     */
    ResponseData queryTodayAdmissionPatient(QueryAdmissionPatientDto dto);

    /**
     * 查询历史就诊患者
     */
    ResponseData<PageResult<AdmissionPatientVo>> queryHistoryAdmissionPatient(QueryAdmissionDto dto);

    /**
     * 直接接诊
     */
    ResponseData<String> directReception(DirectReceptionDto dto);

    /**
     * 归档信息
     */
    ResponseData<String> archiving(OutpatientInfomationDto dto);

     /**
     * 根据时间归档
     */
    ResponseData<String> archivingByDate(Date date);

    /**
     * 挂费申请单数据
     */
    ResponseData<RegFormDataVo> regFormData(String outpatientNo,Integer tenantId);

    /**
     * 根据门诊号查询挂号信息
     */
    ResponseData<AdmissionDetailVo> queryByOutpatientNo(String outpatientNo, Integer tenantid);
    /**
     * 根据门诊号查询挂号信息
     */
    AdmissionEntity queryAdmissionByOutpatientNo(String outpatientNo, Integer tenantId);

    /**
     * 查询患者挂号费
     */
    ResponseData queryRegFee(String outpatientType,Integer tenantId);

    /**
     * 分诊挂号撤销
     */
    Integer cancelRegist(AdmissionEntity admission);
    /**
     * 取消挂号
     */
    Integer cancelRegistration(AdmissionEntity admission);
}
