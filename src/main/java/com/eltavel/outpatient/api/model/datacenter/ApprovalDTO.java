/*
 * Carries one approval decision for a temporary visit record: its id, a status code, a remark and
 * a time; it has no table mapping.
 */
package com.eltavel.outpatient.api.model.datacenter;

import java.util.Date;

import lombok.Data;

/**
 * 临时就诊记录审批入参
 */
@Data
public class ApprovalDTO {

    private Long outPatientRecordTempId;

    /**
     * 审核状态（1：审核通过，2审核驳回，3审核终止）
     */
    private String approvalStatus;

    private String approvalRemake;

    private Date approvalTime;
}
