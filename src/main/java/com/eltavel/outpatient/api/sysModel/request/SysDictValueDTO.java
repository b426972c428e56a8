package com.eltavel.outpatient.api.sysModel.request;

import lombok.Data;

/**
 * 查询字典值入参（HIS系统服务），按字典类型及字典值分页查询
 */
@Data
public class SysDictValueDTO {

    /**
     * 字典类型，如 we_medicine_frequency
     */
    private String type;

    /**
     * 字典值，为空时查询该类型全部字典值
     */
    private String value;

    /**
     * 当前页
     */
    private Integer current;

    /**
     * 每页条数，-1 表示不分页
     */
    private Integer size;
}
