/*
 * Extends HsPayDto with the outpatient number, settlement method, insured region, certificate
 * number, settlement info and fund detail list of an online insurance payment. Because callSuper
 * is true, equals and hashCode include the parent's fields.
 */
package com.eltavel.outpatient.api.dto.order;

import com.eltavel.outpatient.api.hsModel.respones.Setldetail;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 线上医保结算结果回传入参（按医保结算入参生成结算请求）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OnlineHsPayDto extends HsPayDto {

    private String outpatientNo;

    /**
     * 结算方式
     */
    private Integer settlementMethod;

    /**
     * 参保地医保区划
     */
    private String insuplcAdmdvs;

    /**
     * 就诊凭证编号
     */
    private String mdtrtCertNo;

    /**
     * 结算信息
     */
    private Setlinfo setlinfo;

    /**
     * 结算基金分项
     */
    private List<Setldetail> setldetail;
}
