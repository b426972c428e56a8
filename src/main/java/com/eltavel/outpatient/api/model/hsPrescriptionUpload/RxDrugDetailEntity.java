package com.eltavel.outpatient.api.model.hsPrescriptionUpload;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 外流处方上传-处方药品明细
 */
@Data
public class RxDrugDetailEntity {

    /**
     * 医保目录编码
     */
    private String medListCodg;

    /**
     * 医药机构目录编码（院内药品编码）
     */
    private String fixmedinsHilistId;

    /**
     * 医药机构目录名称（药品名称）
     */
    private String fixmedinsHilistName;

    /**
     * 药品总用量（数量）
     */
    private BigDecimal drugCnt;

    /**
     * 单价
     */
    private BigDecimal drugPric;

    /**
     * 药品金额
     */
    private BigDecimal drugSumamt;
}
