package com.eltavel.outpatient.api.dto.pay;

import java.util.List;

import lombok.Data;

/**
 * 门诊就诊信息上传（4301）入参（医保平台）
 */
@Data
public class MedicalRecordRequest {

    /**
     * 经办人类别
     */
    private String opter_type;

    /**
     * 经办人
     */
    private String opter;

    /**
     * 经办人姓名
     */
    private String opter_name;

    /**
     * 机构ID
     */
    private Integer tenantId;

    /**
     * 挂号信息
     */
    private Rgstinfo rgstinfo;

    /**
     * 病历信息
     */
    private List<Caseinfo> caseinfo;

    /**
     * 诊断信息
     */
    private List<DiseInfo> diseInfo;

    /**
     * 处方信息
     */
    private List<RxInfo> rxInfo;
}
