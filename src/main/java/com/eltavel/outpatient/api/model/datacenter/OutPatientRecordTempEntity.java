/*
 * Maps out_patient_record_temp rows of visit data that wait for approval. The key uses
 * IdType.INPUT, so the caller must set id before every insert because the database does not
 * generate it.
 */
package com.eltavel.outpatient.api.model.datacenter;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 临时就诊记录（数据中台推送的患者就诊信息，及手工补录）
 */
@Data
@TableName("out_patient_record_temp")
public class OutPatientRecordTempEntity {

    /**
     * 数据中台的记录ID，手工补录从 100000001 起
     */
    @TableId(type = IdType.INPUT)
    private Long id;

    /**
     * 平台用户ID
     */
    private String userId;

    private String name;

    /**
     * 性别编码：1、男，2、女，3、未知
     */
    private String sex;

    /**
     * Not a column: a display label for sex, null after a load until code sets it.
     */
    @TableField(exist = false)
    private String sexName;

    private String phone;

    private String cardNo;

    /**
     * 审批标识，见 ApprovalIdentifyType
     */
    private String approvalIdentify;

    private Date createTime;

    private Date updateTime;
}
