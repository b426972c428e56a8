/*
 * Extends the base prescription with dosage, usage and notes text, issue time and pending-payment
 * details; its subclass QueryWesternMedicinePrescriptionsVo reuses all of these fields.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 处方详情（按处方编号）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryPrescriptionsVo extends WesternMedicinePrescriptionsVo {

    private String mainId;

    private String dosage;

    private String usageName;

    private String additionalNotes;

    private Date issueTime;

    /**
     * 待缴费订单号
     */
    private String orderNo;

    /**
     * 缴费剩余时间（HH:mm:ss）
     */
    private String expirationDate;
}
