package com.eltavel.outpatient.api.hsModel.respones;

import lombok.Data;

/**
 * 参保信息（1101）
 */
@Data
public class Insuinfo {

    /**
     * 险种类型
     */
    private String insutype;

    /**
     * 人员类别
     */
    private String psn_type;

    /**
     * 个人账户余额
     */
    private String balc;

    /**
     * 参保状态：1 正常参保
     */
    private String psn_insu_stas;

    /**
     * 参保地医保区划
     */
    private String insuplc_admdvs;
}
