/*
 * Holds the audit status, push flag and push response for one prescription, plus id, tenantId and
 * prescriptionNo to identify it.
 */
package com.eltavel.outpatient.api.model.prescription;

import lombok.Data;

/**
 * 代煎处方审核、推送结果更新（属性拷入处方）
 */
@Data
public class OutTisaneUpdatePrescription {

    private Integer id;

    private Integer tenantId;

    private String prescriptionNo;

    /**
     * 审核状态：1 通过，2 不通过
     */
    private Integer prescriptionAuditStatus;

    /**
     * 推送标志：1 成功，2 失败
     */
    private String pushFlag;

    /**
     * 推送返回
     */
    private String pushResult;
}
