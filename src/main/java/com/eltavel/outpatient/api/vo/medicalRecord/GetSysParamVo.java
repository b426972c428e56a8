package com.eltavel.outpatient.api.vo.medicalRecord;

import lombok.Data;

/**
 * 系统参数
 */
@Data
public class GetSysParamVo {
    /**
     * 参数值
     */
    private String paramValue;
}
