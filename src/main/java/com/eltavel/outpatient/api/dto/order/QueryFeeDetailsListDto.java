/*
 * Names one order in a tenant whose charge items are listed.
 */
package com.eltavel.outpatient.api.dto.order;

import lombok.Data;

/**
 * 订单收费项目明细查询
 */
@Data
public class QueryFeeDetailsListDto {

    private Integer tenantId;

    private String orderNo;
}
