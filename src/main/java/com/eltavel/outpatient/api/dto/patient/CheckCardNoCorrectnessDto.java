package com.eltavel.outpatient.api.dto.patient;

import lombok.Data;

/**
 * 患者身份证信息校验入参
 */
@Data
public class CheckCardNoCorrectnessDto {

    /**
     * 患者姓名
     */
    private String name;

    /**
     * 身份证号码
     */
    private String cardNo;
}
