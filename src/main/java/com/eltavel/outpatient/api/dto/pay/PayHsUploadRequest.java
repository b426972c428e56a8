package com.eltavel.outpatient.api.dto.pay;

import java.util.List;

import lombok.Data;

/**
 * 自费病人费用明细上传（4201）入参（医保平台）
 */
@Data
public class PayHsUploadRequest {

    /**
     * 经办人类别
     */
    private String opter_type;

    /**
     * 经办人
     */
    private String opter;

    /**
     * 经办人姓名
     */
    private String opter_name;

    /**
     * 机构ID
     */
    private Integer tenantId;

    /**
     * 费用明细
     */
    private List<Feedetail> feedetail;
}
