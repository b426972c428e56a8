package com.eltavel.outpatient.api.dto.pay;

import lombok.Data;

/**
 * 门诊处方信息（4301）
 */
@Data
public class RxInfo {

    /**
     * 处方号
     */
    private String rx_no;

    /**
     * 处方项目分类代码
     */
    private String rx_item_type_code;

    /**
     * 处方项目分类名称
     */
    private String rx_item_type_name;

    /**
     * 药品剂型
     */
    private String drug_dosform;

    /**
     * 药品规格
     */
    private String drug_spec;

    /**
     * 用药天数
     */
    private Integer medc_days;

    /**
     * 基本药物标志
     */
    private String bas_medn_flag;

    /**
     * 有效标志
     */
    private String vali_flag;
}
