/*
 * Combines a patient's visit header with the infusion entries listed beneath it. Each list element
 * is a GetInfusionListVo that carries its own drugs, and Lombok generates the accessors.
 */
package com.eltavel.outpatient.api.vo.inFusionOfFluids;

import java.util.List;

import lombok.Data;

/**
 * 门诊输液单（患者就诊信息及输液列表）
 */
@Data
public class GetInfsuionVo {
    /**
     * 机构名称
     */
    private String hospitalName;

    /**
     * 门诊号
     */
    private String outpatientNo;

    private Integer patientId;

    private String patientName;

    private String patientSex;

    private Integer patientAge;

    /**
     * 就诊科室
     */
    private String deptName;

    /**
     * 就诊医生
     */
    private String doctorName;

    /**
     * 输液列表（按处方、组、执行次数）
     */
    private List<GetInfusionListVo> infusionListVoList;
}
