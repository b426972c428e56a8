package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.util.ResponseData;

import java.util.List;

/**
 * 门诊处方药品
 */
public interface OutPrescriptionDrugService {

    /**
     * 查询处方的有效药品
     */
    List<OutPrescriptionDrug> queryPrescriptionDrugsByPresNo(Integer tenantId, String prescriptionNo);

    /**
     * 查询多个处方的有效药品
     */
    List<OutPrescriptionDrug> queryPrescriptionDrugsByPresNoList(Integer tenantId, List<String> prescriptionNoList);

    /**
     * 以入参药品替换处方药品，返回被替换（删除）的旧药品
     */
    List<OutPrescriptionDrug> updatePrescriptionDrugs(SavePrescriptionDto parameter);

    /**
     * 扣除处方药品库存，返回库存扣减单号
     */
    String deductionOfDrugInventoryQuantity(SavePrescriptionDto parameter);

    /**
     * 回退处方药品库存
     */
    void returnOfDrugInventoryQuantity(String prescriptionNo, String pharmacyId, Integer tenantId);

    /**
     * 更新药房出库单状态（3 作废）
     */
    ResponseData<String> sysDrugPharmacyOutUpdateStatus(String lnventoryNumber, String pharmacyId, String status, Integer tenantId);

    /**
     * 发药确认出库
     */
    void confirmOutbound(String lnventoryNumber, Integer tenantId, OutPrescriptionDto parameter);

    /**
     * 退药确认回库
     */
    void confirmOutack(String lnventoryNumber, Integer tenantId, OutPrescriptionDto parameter);
}
