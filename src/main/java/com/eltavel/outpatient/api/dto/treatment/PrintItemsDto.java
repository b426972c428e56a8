/*
 * Print request wrapping a list of PrintItemDto lines for one outpatient, with the tenant and
 * operator.
 */
package com.eltavel.outpatient.api.dto.treatment;

import java.util.List;

import lombok.Data;

/**
 * 治疗单打印
 */
@Data
public class PrintItemsDto {

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    private String outpatientNo;

    private List<PrintItemDto> list;
}
