/*
 * Pairs a charge line's insurance catalogue code and name with the in-house code and name, plus a
 * usage.
 */
package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 收费明细的医保编码与院内编码
 */
@Data
public class HsCodeDto {

    /**
     * 医保目录编码
     */
    private String medicalInsuranceCode;

    private String medicalInsuranceName;

    /**
     * 院内编码
     */
    private String internalCode;

    private String internalName;

    /**
     * 用法
     */
    private String doseUsage;
}
