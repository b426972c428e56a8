/*
 * Maps one execution of a treatment item to out_treatment_implement, recording performer, checker
 * and remark. Several rows can share one outTreatmentId.
 */
package com.eltavel.outpatient.api.model.treatment;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 门诊治疗项目执行记录（每执行一次一条）
 */
@Data
@TableName("out_treatment_implement")
public class OutTreatmentImplement {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 治疗项目ID
     */
    private Integer outTreatmentId;

    /**
     * 执行人
     */
    private Integer operatorId;

    private String operatorName;

    /**
     * 核对人
     */
    private Integer verifierId;

    private String verifierName;

    private String remark;

    /**
     * 执行时间
     */
    private Date updateTime;
}
