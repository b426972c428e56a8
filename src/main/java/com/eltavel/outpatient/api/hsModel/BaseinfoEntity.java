package com.eltavel.outpatient.api.hsModel;

import lombok.Data;

/**
 * 参保人基本信息（医保平台 1101）
 */
@Data
public class BaseinfoEntity {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 人员姓名
     */
    private String psn_name;

    /**
     * 人员证件类型
     */
    private String psn_cert_type;
}
