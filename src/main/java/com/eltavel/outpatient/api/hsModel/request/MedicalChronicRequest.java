package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 人员慢特病备案查询入参（医保平台）
 */
@Data
public class MedicalChronicRequest {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 机构ID
     */
    private Integer tenantId;
}
