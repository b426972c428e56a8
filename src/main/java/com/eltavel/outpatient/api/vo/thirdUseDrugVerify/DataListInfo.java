package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * 合理用药审查结果（一条医嘱）
 */
@Data
public class DataListInfo {

    /**
     * 审查问题
     */
    @JSONField(name = "CHECK_INFO_LIST")
    private List<Object> check_info_list;
}
