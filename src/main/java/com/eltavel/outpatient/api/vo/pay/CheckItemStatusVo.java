package com.eltavel.outpatient.api.vo.pay;

import lombok.Data;

/**
 * 待缴费项目启用状态校验结果
 */
@Data
public class CheckItemStatusVo {

    /**
     * 是否存在未启用项目
     */
    private boolean flag;

    /**
     * 提示信息
     */
    private String remark;
}
