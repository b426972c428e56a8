/*
 * Holds the prescription queries of the outpatient service on top of BaseMapper CRUD for
 * OutPrescription. They cover prescription lists with payment and dispensing state, dispensing
 * lists and counts, and paged prescription and face-sheet views. They also cover tisane push data,
 * drug sale statistics, online prescription review, and the parts of a medical insurance
 * prescription upload. The six upload queries take the same HsPrescriptionUploadDto bound as
 * param, so one DTO serves them all. Most filters are bound as param, and the mapper XML reads
 * them through that prefix.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.HsPrescriptionUploadDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryWesternMedicinePrescriptionDto;
import com.eltavel.outpatient.api.dto.netHospital.NetPrescriptionDto;
import com.eltavel.outpatient.api.dto.netHospital.PatientInfoDto;
import com.eltavel.outpatient.api.dto.netHospital.PrescriptionsDTO;
import com.eltavel.outpatient.api.dto.netHospital.QueryDTO;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.QueryOutMedicationListDto;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.DiseInfoEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.HiRxnoEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.HsPrescriptionUploadEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.MdtrtInfoEntity;
import com.eltavel.outpatient.api.model.hsPrescriptionUpload.RxDrugDetailEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutTisanePrescription;
import com.eltavel.outpatient.api.model.prescription.tisane.TisaneDrugEntity;
import com.eltavel.outpatient.api.model.prescription.tisane.TisanePrescriptionEntity;
import com.eltavel.outpatient.api.vo.netHospital.DrugDetailsVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugPatientVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugStatisticsVo;
import com.eltavel.outpatient.api.vo.netHospital.KeyValueQueryVo;
import com.eltavel.outpatient.api.vo.prescription.MyPrescriptionVo;
import com.eltavel.outpatient.api.vo.prescription.PatientDrugByOutpatientVo;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionInfoVo;
import com.eltavel.outpatient.api.vo.prescription.QueryMedicationVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutMedicationListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutpatientDispensedVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Every paged query takes the Page as its first, unannotated argument and returns IPage, so the
 * MyBatis-Plus pagination plugin adds limits and a count. queryFaceSheetSelect also receives where
 * and fields as plain strings.
 */
public interface OutPrescriptionMapper extends BaseMapper<OutPrescription> {

    List<WesternMedicinePrescriptionsVo> queryNotRefundWesternMedicinePrescriptions(@Param("tenantId") Integer tenantId, @Param("outpatientNo") String outpatientNo,
                                                                                   @Param("prescriptionType") Integer prescriptionType,
                                                                                   @Param("prescribingDepartmentId") Integer prescribingDepartmentId,
                                                                                   @Param("prescribingDoctorId") Integer prescribingDoctorId,
                                                                                   @Param("patientId") Integer patientId,
                                                                                   @Param("prescriptionClassifyType") Integer prescriptionClassifyType,
                                                                                   @Param("deliveryStatus") Integer deliveryStatus,
                                                                                   @Param("paymentStatus") Integer paymentStatus);

    /**
     * 处方（含订单支付、发药状态及处方药品）
     */
    List<WesternMedicinePrescriptionsVo> queryWesternMedicinePrescriptions(@Param("tenantId") Integer tenantId, @Param("outpatientNo") String outpatientNo,
                                                                           @Param("prescriptionType") Integer prescriptionType,
                                                                           @Param("prescribingDepartmentId") Integer prescribingDepartmentId,
                                                                           @Param("prescribingDoctorId") Integer prescribingDoctorId,
                                                                           @Param("patientId") Integer patientId,
                                                                           @Param("prescriptionClassifyType") Integer prescriptionClassifyType,
                                                                           @Param("deliveryStatus") Integer deliveryStatus,
                                                                           @Param("paymentStatus") Integer paymentStatus);

    /**
     * 患者的处方（含订单支付、发药状态及处方药品），可按支付状态、开方时间筛选
     */
    List<WesternMedicinePrescriptionsVo> queryWisWesternMedicinePrescriptions(@Param("tenantId") Integer tenantId, @Param("patientId") Integer patientId,
                                                                              @Param("paymentStatus") Integer paymentStatus,
                                                                              @Param("startTime") String startTime,
                                                                              @Param("endTime") String endTime);

    /**
     * 按处方编号更新合理用药状态与编码
     */
    int updateRationCodeById(@Param("prescriptionNo") String prescriptionNo, @Param("rationalStatus") Integer rationalStatus,
                             @Param("rationalCode") String rationalCode);

    /**
     * 按处方编号查询处方
     */
    QueryPrescriptionsVo queryPrescriptionsByNo(@Param("param") OutPrescriptionDto parameter);

    /**
     * 按处方编号查询处方信息（含患者、支付信息）
     */
    PrescriptionInfoVo queryPrescriptionInfo(@Param("prescriptionNo") String prescriptionNo);

    /**
     * 门诊发药列表
     */
    List<QueryOutMedicationListVo> queryOutMedicationList(@Param("param") QueryOutMedicationListDto parameter);

    /**
     * 门诊发药统计：已发药、待发药、待缴费
     */
    QueryOutpatientDispensedVo queryOutpatientDispensed(@Param("param") QueryOutMedicationListDto parameter);

    /**
     * 一次就诊的处方用药明细
     */
    List<QueryMedicationVo> queryMedicationDetails(@Param("param") OutpatientInfomationDto parameter);

    /**
     * 待发药处方
     */
    List<WesternMedicinePrescriptionVo> queryWesternMedicine(@Param("param") QueryWesternMedicinePrescriptionDto parameter);

    /**
     * 处方分页
     */
    IPage<OutPrescription> queryPrescriptionSelect(Page page, @Param("param") OutPrescriptionDto parameter);

    /**
     * 按门诊号查询患者用药
     */
    IPage<PatientDrugByOutpatientVo> queryPatientDrugByOutpatient(Page page, @Param("param") OutPrescriptionDto parameter);

    /**
     * 医生开具的处方
     */
    IPage<MyPrescriptionVo> queryPrescriptionByDoctor(Page page, @Param("param") OutPrescriptionDto parameter);

    /**
     * 代煎（中药）处方分页
     */
    IPage<OutTisanePrescription> queryPrescriptionTisaneSelect(Page page, @Param("param") OutPrescriptionDto parameter);

    /**
     * 面单（按门诊号，含治疗项目）分页
     */
    IPage<OutTisanePrescription> queryFaceSheetSelectByItem(Page page, @Param("param") OutPrescriptionDto parameter);

    /**
     * 面单分页，附加条件与查询列取自系统参数 face_print_like
     */
    IPage<OutTisanePrescription> queryFaceSheetSelect(Page page, @Param("param") OutPrescriptionDto parameter,
                                                      @Param("where") String where, @Param("fields") String fields);

    /**
     * 面单打印的中药处方
     */
    IPage<OutTisanePrescription> queryPrescriptionTisanePrintFaceSelect(Page page, @Param("param") OutPrescriptionDto parameter);

    /**
     * 按门诊号查询患者
     */
    PatientEntity queryPatientByOutpatientNo(@Param("outpatientNo") String outpatientNo);

    /**
     * 代煎推送的处方
     */
    List<TisanePrescriptionEntity> selectPrescriptionByNo(@Param("prescriptionNo") String prescriptionNo, @Param("status") Integer status);

    /**
     * 代煎推送的处方药品
     */
    List<TisaneDrugEntity> selectPrescriptionDrugByNo(@Param("prescriptionNo") String prescriptionNo, @Param("status") Integer status);

    /**
     * 系统参数值
     */
    String getHospitalKey(@Param("paramName") String paramName, @Param("tenantId") Integer tenantId);

    /**
     * 药品销售数量
     */
    DrugStatisticsVo queryDrugSell(@Param("drugsId") String drugsId, @Param("flag") String flag);

    /**
     * 患者购买过的药品
     */
    List<KeyValueQueryVo> purchaseMedicine(@Param("param") QueryDTO dto);

    /**
     * 药品用药明细分页
     */
    IPage<DrugDetailsVo> pageList(Page<DrugDetailsVo> page, @Param("param") QueryDTO dto);

    /**
     * 购买某药品的患者
     */
    List<DrugPatientVo> selectPatientList(@Param("drugsId") String drugsId);

    /**
     * 患者的处方单
     */
    List<QueryPrescriptionsListVo> queryPrescriptionsList(@Param("param") PatientInfoDto parameter);

    /**
     * 待审核的线上处方
     */
    List<WesternMedicinePrescriptionsVo> queryPrescriptionCheckList();

    /**
     * 修改线上处方
     */
    int updatePrescription(@Param("param") NetPrescriptionDto dto);

    /**
     * 医生开具的处方单
     */
    List<QueryPrescriptionsListVo> queryPrescriptionsByDoctorId(@Param("param") PrescriptionsDTO dto);

    /**
     * 医保处方上传参数（就诊、诊断、医生）
     */
    HsPrescriptionUploadEntity queryUploadParam(@Param("param") HsPrescriptionUploadDto dto);

    /**
     * 医保处方上传的就诊信息
     */
    List<MdtrtInfoEntity> queryMdtrtInfoEntity(@Param("param") HsPrescriptionUploadDto dto);

    /**
     * 医保处方撤销参数
     */
    HiRxnoEntity queryHiRxnoEntity(@Param("param") HsPrescriptionUploadDto dto);

    /**
     * 医保处方上传的处方信息
     */
    HsPrescriptionUploadEntity queryHsPrescriptionUploadEntity(@Param("param") HsPrescriptionUploadDto dto);

    /**
     * 医保处方上传的药品明细
     */
    List<RxDrugDetailEntity> queryRxDrugDetailEntity(@Param("param") HsPrescriptionUploadDto dto);

    /**
     * 医保处方上传的诊断信息
     */
    List<DiseInfoEntity> queryDiseInfoEntity(@Param("param") HsPrescriptionUploadDto dto);
}
