package com.eltavel.outpatient.api.vo.hsSettlement;

import lombok.Data;

/**
 * 字典值
 */
@Data
public class DictValueVo {
    /**
     * 字典类型
     */
    private String type;

    /**
     * 字典值
     */
    private String value;

    /**
     * 字典名称
     */
    private String label;

    /**
     * 描述（用药频率的转换系数）
     */
    private String description;
}
