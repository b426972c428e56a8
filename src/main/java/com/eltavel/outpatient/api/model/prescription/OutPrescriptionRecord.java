/*
 * Maps one row of a prescription's operation log to out_prescription_record. Each row is keyed to
 * a prescription by prescriptionNo and records the operation, its result, the checker, the
 * operator and the time.
 */
package com.eltavel.outpatient.api.model.prescription;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 处方操作流水
 */
@Data
@TableName("out_prescription_record")
public class OutPrescriptionRecord {

    /**
     * Auto-increment key assigned by the database on insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private String prescriptionNo;

    /**
     * 操作编码（OutPrescriptionRecordEnum）
     */
    private Integer operationCode;

    /**
     * 操作描述
     */
    private String operationDescription;

    /**
     * 操作结果
     */
    private String operationResult;

    private String operationRemark;

    /**
     * 审核人
     */
    private Integer inspectId;

    private String inspect;

    private Integer operatorId;

    private String operator;

    private Date operationTime;
}
