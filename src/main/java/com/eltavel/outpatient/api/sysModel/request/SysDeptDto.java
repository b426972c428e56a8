package com.eltavel.outpatient.api.sysModel.request;

import lombok.Data;

/**
 * 查询科室入参（HIS系统服务）
 */
@Data
public class SysDeptDto {

    /**
     * 科室ID
     */
    private Integer id;
}
