/*
 * Minimal id-and-name pair for an institution, with accessors generated by Lombok.
 */
package com.eltavel.outpatient.api.vo.inFusionOfFluids;

import lombok.Data;

/**
 * 机构信息
 */
@Data
public class GetHospitalInfoVo {
    private Integer id;

    /**
     * 机构名称
     */
    private String name;
}
