package com.eltavel.outpatient.api.dto;

import java.util.List;

import lombok.Data;

/**
 * 医保结算清单上传
 */
@Data
public class HsSettleUploadRequst {

    /**
     * 医保结算ID列表
     */
    private List<String> setlIds;
}
