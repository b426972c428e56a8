package com.eltavel.outpatient.api.sysModel.request;

import lombok.Data;

/**
 * 简单查询入参（HIS系统服务）：按ID、ID集合及库房查询
 */
@Data
public class SysEasyEntity {

    /**
     * ID（如处方号）
     */
    private String id;

    /**
     * ID集合（如药品ID）
     */
    private String[] ids;

    /**
     * 库房（药房）
     */
    private String warehouse;
}
