/*
 * Combines identifiers and filters for prescription actions: one outpatientNo or a list of them, a
 * prescription number, patient, doctor, type and classification, a text time range, print status,
 * search type and a printer IP.
 */
package com.eltavel.outpatient.api.dto.prescription;

import java.util.List;

import lombok.Data;

/**
 * 处方查询与操作（删除、发药、退药、打印）
 */
@Data
public class OutPrescriptionDto {

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    /**
     * 操作来源（SourceEnum）
     */
    private String operatorSource;

    private String prescriptionNo;

    private Integer prescriptionType;

    private Integer prescriptionClassifyType;

    private String outpatientNo;

    /**
     * List form for several visits at once, beside the single outpatientNo.
     */
    private List<String> outpatientNoList;

    private Integer patientId;

    private String patientName;

    private Integer prescribingDoctorId;

    private String startTime;

    private String endTime;

    /**
     * 打印状态：on 已打印，off 未打印
     */
    private String printStatus;

    /**
     * 查询类型（weida：按门诊号查面单）
     */
    private String searchType;

    /**
     * 打印终端IP
     */
    private String ip;
}
