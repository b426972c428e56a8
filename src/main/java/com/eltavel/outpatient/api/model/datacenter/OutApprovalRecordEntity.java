/*
 * Maps out_approval_record, one log row per approval action on a temporary visit record, holding
 * the approver name, remark, status code and times.
 */
package com.eltavel.outpatient.api.model.datacenter;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 临时就诊记录审批记录
 */
@Data
@TableName("out_approval_record")
public class OutApprovalRecordEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * A Long, like the id of OutPatientRecordTempEntity.
     */
    private Long outPatientRecordTempId;

    private String approvalName;

    private String approvalRemake;

    private Date approvalTime;

    /**
     * 审核状态（1：审核通过，2审核驳回，3审核终止）
     */
    private String approvalStatus;

    private Date createTime;
}
