/*
 * Declares the outpatient prescription operations as signatures only. They cover saving and
 * checking prescriptions, querying them by visit, patient, doctor or number, dispensing and
 * withdrawing drugs, printing, archiving, voiding and rolling back stock on refund. Results come
 * in three shapes. Most are ResponseData wrappers that carry either a payload or an error message.
 * Others are MyBatis-Plus paged queries that take a Page and return an IPage. The rest are bare
 * entities, lists, strings or numbers.
 */
package com.eltavel.outpatient.web.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.dto.medicalRecord.QueryWesternMedicinePrescriptionDto;
import com.eltavel.outpatient.api.dto.medicalRecord.WisQueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.dto.netHospital.NetPrescriptionDto;
import com.eltavel.outpatient.api.dto.netHospital.PatientInfoDto;
import com.eltavel.outpatient.api.dto.netHospital.PrescriptionsDTO;
import com.eltavel.outpatient.api.dto.netHospital.QueryDTO;
import com.eltavel.outpatient.api.dto.prescription.CheckObtainDrugDto;
import com.eltavel.outpatient.api.dto.prescription.OnlinePrescriptionCheckDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.QueryOutMedicationListDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.VoidPrescriptionDto;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.prescription.OutTisanePrescription;
import com.eltavel.outpatient.api.model.prescription.OutTisaneUpdatePrescription;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.netHospital.DrugDetailsVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugPatientVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugStatisticsVo;
import com.eltavel.outpatient.api.vo.netHospital.KeyValueQueryVo;
import com.eltavel.outpatient.api.vo.prescription.MyPrescriptionVo;
import com.eltavel.outpatient.api.vo.prescription.PatientDrugByOutpatientVo;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionHistoryVo;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionInfoVo;
import com.eltavel.outpatient.api.vo.prescription.QueryMedicationVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutMedicationListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutpatientDispensedVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionPrintingDataVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.QueryWesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WisPrescriptionHistoryVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseVo;
import java.util.List;

/**
 * 门诊处方
 */
public interface OutPrescriptionService {

    /**
     * 按日期作废处方
     *
     * @param dto 作废条件
     */
    void voidPrescriptionByDate(VoidPrescriptionDto dto);

    /**
     * Reads the success flag of the ResponseData before using its
     * QueryWesternMedicinePrescriptionsVo payload, since an error result carries a message
     * instead.
     */
    ResponseData<QueryWesternMedicinePrescriptionsVo> queryPrescriptions(OutpatientInfomationDto outpatientInfomationDto);

    /**
     * Looks up by patient info rather than by visit info, yet yields the same QueryPrescriptionsVo
     * type as the lookup by prescription number.
     */
    ResponseData<QueryPrescriptionsVo> queryPrescriptionsByPatientId(PatientInfoDto patientInfoDto);

    /**
     * The raw ResponseData leaves the payload type unchecked, so a caller reading getData must
     * cast to whatever the implementation stored there.
     */
    ResponseData checkObtainDrug(CheckObtainDrugDto param);

    /**
     * 根据入参构建门诊合理用药需要的处方信息
     * @param parameter 保存处方以药品参数
     */
    ResponseData<String> buildPrescriptionParameter(SavePrescriptionDto parameter, AdmissionEntity admissionEntity);

    /**
     * 退款回退处方库存
     *
     * @param tenantId    租户id
     * @param orderList   订单集合
     */
    ResponseData<String> returnOfDrugInventoryQuantity(Integer tenantId, List<OutOrder> orderList, String operatorName, Integer operatorId);

    /**
     * 保存处方【合理用药】
     */
    ResponseData<RationDrugUseVo> savePrescription(SavePrescriptionDto parameter);

    /**
     * Takes the prescription entity itself as input and returns a raw ResponseData, so its payload
     * also needs a cast.
     */
    ResponseData updateExamineStatus(OutPrescription parameter);

    /**
     * 根据处方单号查询
     *
     * @param parameter OutPrescriptionDto
     * @return QueryPrescriptionsVo
     */
    ResponseData<QueryPrescriptionsVo> queryPrescriptionsByNo(OutPrescriptionDto parameter);

    /**
     * 根据处方编号查询处方信息
     *
     * @param prescriptionNo
     */
    ResponseData queryPrescriptionsByJSKFNo(String prescriptionNo);

    /**
     * 根据处方编号删除处方
     *
     * @param parameter OutPrescriptionDto
     * @return ResponseData
     */
    ResponseData<String> deletePrescriptionsByNo(OutPrescriptionDto parameter);

    /**
     * Needs the prescription, its drug lines and the admission all at once, so a caller must have
     * loaded all three before calling.
     */
    ResponseData deleteRationDrugUse(OutPrescription prescription, List<OutPrescriptionDrug> outPrescriptionDrugs, AdmissionEntity admissionEntity);

    /**
     * @return 西药/中成药处方列表
     */
    ResponseData<PageResult<PrescriptionHistoryVo>> queryHistoricalPrescriptionList(QueryHistoricalPrescriptionListDto parameter);

    /**
     * 处方归档
     */
    Integer prescriptionArchiving(OutpatientInfomationDto parameter);

    /**
     * The page here travels inside ResponseData as a PageResult. The IPage queries further down
     * instead take a MyBatis-Plus Page argument.
     */
    ResponseData<PageResult<QueryOutMedicationListVo>> queryOutMedicationList(QueryOutMedicationListDto parameter);

    /**
     * Shares its query DTO with queryOutMedicationList but returns a single
     * QueryOutpatientDispensedVo rather than a page.
     */
    ResponseData<QueryOutpatientDispensedVo> queryOutpatientDispensed(QueryOutMedicationListDto parameter);

    ResponseData<List<QueryMedicationVo>> queryMedicationDetails(OutpatientInfomationDto parameter);

    /**
     * Dispensing and its reverse, withdrawalOfMedication, both take an OutPrescriptionDto and
     * report only a String payload or an error.
     */
    ResponseData<String> dispenseMedicine(OutPrescriptionDto parameter);

    ResponseData<String> withdrawalOfMedication(OutPrescriptionDto parameter);

    /**
     * 查询待发药信息
     */
    ResponseData<List<WesternMedicinePrescriptionVo>> queryWesternMedicine(QueryWesternMedicinePrescriptionDto parameter);

    ResponseData<QueryPrescriptionPrintingDataVo> queryPrescriptionPrintingData(OutPrescriptionDto parameter);

    /**
     * Paging follows MyBatis-Plus. The Page argument carries page number and size, and the
     * returned IPage holds that page's records and the total. The raw Page type leaves the record
     * type unchecked.
     */
    IPage<OutPrescription> queryPrescriptionSelect(Page page, OutPrescriptionDto parameter);

    IPage<PatientDrugByOutpatientVo> queryPatientDrugByOutpatient(Page page, OutPrescriptionDto parameter);

    IPage<MyPrescriptionVo> queryPrescriptionByDoctor(Page page, OutPrescriptionDto parameter);

    IPage<OutTisanePrescription> queryPrescriptionTisaneSelect(Page page, OutPrescriptionDto parameter);

    IPage<OutTisanePrescription> queryFaceSheetSelectByItem(Page page, OutPrescriptionDto parameter);

    IPage<OutTisanePrescription> queryFaceSheetSelect(Page page, OutPrescriptionDto parameter);

    /**
     * Returns a bare Integer rather than a ResponseData wrapper, so there is no error message to
     * read.
     */
    Integer updatePrintTime(OutPrescriptionDto parameter);

    /**
     * Returns the entity directly, so a caller must handle a null result itself.
     */
    OutTisanePrescription queryPrescriptionTisaneSelectDetail(OutPrescriptionDto parameter);

    /**
     * 查询中药处方
     */
    OutTisanePrescription queryPrescriptionTisaneSelectPrintDetail(OutPrescriptionDto parameter);

    /**
     * 处方单--查询处方信息打印集合
     *
     * @param parameter
     * @return
     */
    List<OutTisanePrescription> queryPrescriptionTisaneSelectPrintDetailAll(OutPrescriptionDto parameter);

    /**
     * Returns void, so any failure can reach the caller only as a thrown exception.
     */
    void queryPrescriptionTisaneReview(OutTisaneUpdatePrescription parameter);

    /**
     * Takes the same SavePrescriptionDto and yields the same RationDrugUseVo type as
     * savePrescription.
     */
    ResponseData<RationDrugUseVo> checkPrescription(SavePrescriptionDto parameter);

    /**
     * Takes the prescription id as a String, not an Integer, together with the tenant id, and
     * returns a bare String.
     */
    String pushPrescription(String preId, Integer tenantId);

    ResponseData<String> deletePrescriptionsByMainId(OutPrescriptionDto parameter);

    /**
     * Returns a plain List inside ResponseData with no paging, unlike
     * queryHistoricalPrescriptionList.
     */
    ResponseData<List<WisPrescriptionHistoryVo>> wisdomQueryHistoricalPrescriptionList(WisQueryHistoricalPrescriptionListDto parameter);

    /**
     * Both the drug id and the flag are passed as Strings.
     */
    DrugStatisticsVo queryDrugSell(String drugsId, String flag);

    List<KeyValueQueryVo> purchaseMedicine(QueryDTO dto);

    /**
     * Unlike the other paged queries, this one takes a typed Page<DrugDetailsVo> that matches its
     * IPage result.
     */
    IPage<DrugDetailsVo> pageList(Page<DrugDetailsVo> page, QueryDTO dto);

    List<DrugPatientVo> selectPatientList(String drugsId);

    List<QueryPrescriptionsListVo> queryPrescriptionsList(PatientInfoDto parameter);

    /**
     * Takes no arguments, so the caller supplies no filter such as tenant or doctor.
     */
    List<WesternMedicinePrescriptionsVo> queryPrescriptionCheckList();

    /**
     * Another raw ResponseData whose payload needs a cast.
     */
    ResponseData onlinePrescriptionCheck(OnlinePrescriptionCheckDto dto);

    ResponseData<PrescriptionInfoVo> queryPrescriptionInfo(String prescriptionNo);

    /**
     * Returns a primitive int, so the result is never null.
     */
    int updatePrescription(NetPrescriptionDto dto);

    List<QueryPrescriptionsListVo> queryPrescriptionsByDoctorId(PrescriptionsDTO dto);
}
