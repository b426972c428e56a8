/*
 * Reports an online insurance refund for one pay order with the handler, the refund settlement
 * info and the fund detail list. Unlike OnlineHsPayDto, it extends no other class.
 */
package com.eltavel.outpatient.api.dto.pay;

import com.eltavel.outpatient.api.hsModel.respones.Setldetail;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;

import java.util.List;

import lombok.Data;

/**
 * 线上医保退费结果回传入参
 */
@Data
public class OnlineHsRefundDto {

    private Integer tenantId;

    private String payOrderNo;

    private String operatorSource;

    /**
     * 经办人ID
     */
    private String opter;

    private String opterName;

    /**
     * 退费结算信息
     */
    private Setlinfo setlinfo;

    private List<Setldetail> setldetail;
}
