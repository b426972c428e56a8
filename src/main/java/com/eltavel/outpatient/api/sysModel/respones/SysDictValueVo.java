package com.eltavel.outpatient.api.sysModel.respones;

import lombok.Data;

/**
 * 字典值（HIS系统服务）
 */
@Data
public class SysDictValueVo {

    /**
     * 字典值
     */
    private String value;

    /**
     * 字典标签
     */
    private String label;

    /**
     * 备注（用药频次时为频率）
     */
    private String remarks;
}
