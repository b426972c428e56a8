/*
 * Carries the verification status as a string code, together with its accompanying message.
 */
package com.eltavel.outpatient.api.vo.patient;

import lombok.Data;

/**
 * 患者身份证信息校验结果
 */
@Data
public class CheckCardNoCorrectnessVo {

    /**
     * 校验结果：01、一致（校验通过），其它为不通过
     */
    private String statusCode;

    private String message;
}
