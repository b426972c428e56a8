package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 医疗保障基金结算清单信息查询（4103）入参（医保平台）
 */
@Data
public class SetlinfoUpdateRequest {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 就诊ID
     */
    private String mdtrt_id;

    /**
     * 结算ID
     */
    private String setl_id;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
