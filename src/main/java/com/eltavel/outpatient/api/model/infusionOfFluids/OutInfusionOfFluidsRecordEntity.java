/*
 * Maps out_infusion_of_fluids_record, an operation log for an infusion group named by prescription
 * number and group number. Each row holds an operation code and name and the user who created it.
 */
package com.eltavel.outpatient.api.model.infusionOfFluids;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 门诊输液单操作记录
 */
@Data
@TableName("out_infusion_of_fluids_record")
public class OutInfusionOfFluidsRecordEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private String prescriptionNo;

    private Integer groupNo;

    private String operationCode;

    private String operationName;

    private Integer createId;

    private String createName;

    private Date createTime;
}
