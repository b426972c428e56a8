package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import java.util.List;

import lombok.Data;

/**
 * 合理用药结果
 */
@Data
public class RationDrugUseVo {

    /**
     * 提交返回的合理用药编码
     */
    private String data;

    /**
     * 审查不通过的医嘱
     */
    private List<DataListInfo> dataListInfoList;
}
