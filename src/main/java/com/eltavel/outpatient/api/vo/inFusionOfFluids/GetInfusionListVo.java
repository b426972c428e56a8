/*
 * Describes one infusion run within a prescription group. It pairs progress counters with the
 * staff who dispensed and checked it and the drug entities given, and Lombok generates the
 * accessors.
 */
package com.eltavel.outpatient.api.vo.inFusionOfFluids;

import com.eltavel.outpatient.api.model.infusionOfFluids.OutInfusionOfFluidsEntity;
import java.util.List;

import lombok.Data;

/**
 * 一次输液（处方中的一组药品的一次执行）
 */
@Data
public class GetInfusionListVo {
    private String prescriptionNo;

    private Integer groupNo;

    /**
     * 总执行次数
     */
    private Integer totalExecCount;

    /**
     * 执行次数
     */
    private Integer execCount;

    /**
     * Status appears both as a code and as a display name, and nothing here keeps the two in step.
     */
    private String statusCode;

    private String statusName;

    /**
     * 配药人
     */
    private Integer dispenMedicineId;

    private String dispenMedicineName;

    /**
     * 核对人
     */
    private Integer checkerId;

    private String checkerName;

    /**
     * 本次输液的药品
     */
    private List<OutInfusionOfFluidsEntity> infusionOfFluidsList;
}
