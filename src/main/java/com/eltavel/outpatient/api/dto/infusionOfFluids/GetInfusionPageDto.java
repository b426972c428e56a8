/*
 * Infusion paging input; the Long current and size fields have no defaults and stay null if
 * omitted.
 */
package com.eltavel.outpatient.api.dto.infusionOfFluids;

import lombok.Data;

/**
 * 分页查询输液单
 */
@Data
public class GetInfusionPageDto {
    private Integer tenantId;

    /**
     * 当前页
     */
    private Long current;

    /**
     * 每页条数
     */
    private Long size;
}
