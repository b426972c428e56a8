/*
 * Finds orders by outpatient number, prescription, main ID and order type; there is no tenant
 * field.
 */
package com.eltavel.outpatient.api.dto.order;

import lombok.Data;

/**
 * 订单查询
 */
@Data
public class QueryOrderDto {

    private String outpatientNo;

    private String prescriptionNo;

    /**
     * 主处方ID
     */
    private String mainId;

    private Integer orderType;
}
