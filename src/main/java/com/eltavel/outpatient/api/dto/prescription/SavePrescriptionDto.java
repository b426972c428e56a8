/*
 * Request body for a prescription save, pairing a header with the SavePrescriptionDrugsDto lines
 * in drugList. The header holds tenant and operator, outpatient, diagnosis, prescribing doctor and
 * department, herbal decoction and usage settings, and settlement type. Lombok @Data generates the
 * accessors, and nothing here validates or defaults a field, so anything not sent stays null.
 */
package com.eltavel.outpatient.api.dto.prescription;

import java.util.List;

import lombok.Data;

/**
 * 保存处方（开方、改方、合理用药校验）
 */
@Data
public class SavePrescriptionDto {

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 操作来源（SourceEnum：线上/线下）
     */
    private String operatorSource;

    /**
     * 处方编号（修改时传入）
     */
    private String prescriptionNo;

    /**
     * 主处方ID
     */
    private String mainId;

    private String outpatientNo;

    /**
     * 处方类型：1 西药，2 中药饮片
     */
    private Integer prescriptionType;

    /**
     * 处方分类（PrescriptionClassifyTypeEnum）
     */
    private Integer prescriptionClassifyType;

    /**
     * 虚拟处方：Y 是，N 否
     */
    private String isVirtual;

    private Integer nanhuaType;

    /**
     * 合理用药请求类型（RationalDrugUseEnum）
     */
    private String tag;

    /**
     * 药房：1 院内，2 院外
     */
    private Integer pharmacy;

    private String warehouse;

    private String diagCode;

    private String diagName;

    private Integer prescribingDoctorId;

    private String prescribingDoctorName;

    private Integer prescribingDepartmentId;

    private String prescribingDepartmentName;

    /**
     * 是否代煎
     */
    private Integer isDecoction;

    /**
     * 剂数
     */
    private String dosage;

    private String dailyDosage;

    private String dailyFrequency;

    /**
     * Herbal usage settings come as name and id pairs: singleDoseUsage with singleDoseUsageId,
     * usageName with usageId, and medicationTime with medicationTimeId.
     */
    private String singleDoseUsage;

    private String singleDoseUsageId;

    private String usageId;

    private String usageName;

    private String medicationTime;

    private String medicationTimeId;

    /**
     * 禁忌
     */
    private List<String> medicationTaboo;

    /**
     * 禁忌编码
     */
    private List<String> medicationTabooCode;

    /**
     * 处方附注
     */
    private String additionalNotes;

    private String source;

    private String remark;

    /**
     * Settlement type is sent as a code, with settleTypeName carrying its display text.
     */
    private Integer settleTypeCode;

    private String settleTypeName;

    /**
     * The drug lines of this prescription; since prescriptions split by drugsType, one save can
     * carry lines of several types.
     */
    private List<SavePrescriptionDrugsDto> drugList;
}
