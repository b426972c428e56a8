/*
 * Bundles one visit's patient identity with a string print flag and the list of OutOrder entities
 * charged to that visit.
 */
package com.eltavel.outpatient.api.vo.order;

import com.eltavel.outpatient.api.model.order.OutOrder;

import java.util.List;

import lombok.Data;

/**
 * 患者（就诊）的费用及订单
 */
@Data
public class QueryFeeDetailsVo {

    private String outpatientNo;

    private Integer patientId;

    private String patientName;

    private String patientCardNo;

    /**
     * 是否打印挂号单
     */
    private String isPrintReg;

    private List<OutOrder> orderList;
}
