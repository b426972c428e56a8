/*
 * Input for fast prescribing: patient demographics, the prescribing department and doctor, a
 * source name and main ID, plus lists of drugs and diagnoses. Drug and Diag are static nested
 * @Data classes, so each can be created and filled without an enclosing FastPrescriptionDto.
 */
package com.eltavel.outpatient.api.dto.hsPrescriptionUpload;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 极速开方入参
 */
@Data
public class FastPrescriptionDto {

    private String patientName;

    /**
     * Age is text here, unlike the Integer age in QuickTreatementDto.
     */
    private String patientAge;

    /**
     * 性别：1 男 2 女
     */
    private String patientSex;

    /**
     * 身份证号
     */
    private String patientCardNo;

    private String patientPhone;

    private Integer patientDeptId;

    private String patientDeptName;

    private Integer doctorId;

    private String doctorName;

    /**
     * 来源名称
     */
    private String sourceName;

    /**
     * 主单ID
     */
    private String mainId;

    /**
     * 药品
     */
    private List<Drug> drugList;

    /**
     * 诊断
     */
    private List<Diag> diagList;

    @Data
    public static class Drug {

        /**
         * 药品内部编码
         */
        private String internalCode;

        /**
         * 数量（包装单位）
         */
        private Integer quantity;

        /**
         * 总价
         */
        private BigDecimal totalPrice;
    }

    @Data
    public static class Diag {

        /**
         * 诊断类型：1 中医（开中药处方） 其他 西医
         */
        private Integer diagnosticType;
    }
}
