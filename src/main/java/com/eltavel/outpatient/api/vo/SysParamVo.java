package com.eltavel.outpatient.api.vo;

import lombok.Data;

/**
 * 系统参数（HIS系统服务）
 */
@Data
public class SysParamVo {

    /**
     * 参数值
     */
    private String value;
}
