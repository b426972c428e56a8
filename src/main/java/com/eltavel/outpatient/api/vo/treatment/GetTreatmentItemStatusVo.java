/*
 * Holds one treatment item's code, name and enabled-status code, as returned by the item status
 * query.
 */
package com.eltavel.outpatient.api.vo.treatment;

import lombok.Data;

/**
 * 治疗项目启用状态
 */
@Data
public class GetTreatmentItemStatusVo {

    private String itemCode;

    private String itemName;

    /**
     * 启用状态：0 未启用
     */
    private String statusCode;
}
