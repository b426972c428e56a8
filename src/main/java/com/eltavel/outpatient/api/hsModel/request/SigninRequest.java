package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 签到（9001）入参（医保平台）
 */
@Data
public class SigninRequest {

    /**
     * 操作员编号
     */
    private String opter_no;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
