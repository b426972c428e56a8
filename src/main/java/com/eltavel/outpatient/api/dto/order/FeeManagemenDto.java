/*
 * Filters the fee list by outpatient number, payment status and date range, with optional paging;
 * the accessors follow the field name starTime.
 */
package com.eltavel.outpatient.api.dto.order;

import lombok.Data;

/**
 * 费用管理列表查询
 */
@Data
public class FeeManagemenDto {

    private Integer tenantId;

    private String outpatientNo;

    private Integer paymentStatus;

    /**
     * 开始日期 yyyy-MM-dd
     */
    private String starTime;

    /**
     * 结束日期 yyyy-MM-dd
     */
    private String endTime;

    private Integer current;

    private Integer size;
}
