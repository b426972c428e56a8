/*
 * Groups a list of OutTreatmentDfmVo rows under one outpatientNo.
 */
package com.eltavel.outpatient.api.vo;

import java.util.List;

import lombok.Data;

/**
 * 一个门诊号的碘伏帽列表
 */
@Data
public class OutTreatmentDfmResVo {

    private String outpatientNo;

    private List<OutTreatmentDfmVo> list;
}
