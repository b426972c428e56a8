package com.eltavel.outpatient.api.sysModel.respones;

import lombok.Data;

/**
 * 科室信息（HIS系统服务）
 */
@Data
public class SysDepartmentVo {

    /**
     * 科室名称
     */
    private String departmentName;

    /**
     * 科室位置
     */
    private String position;
}
