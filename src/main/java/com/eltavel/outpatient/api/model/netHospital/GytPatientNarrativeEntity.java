/*
 * Maps gyt_patient_narrative, keeping the complaint text for an online consultation linked by
 * patient id, session id, outpatient number and insurance person number.
 */
package com.eltavel.outpatient.api.model.netHospital;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 患者主述（赣医通互联网医院问诊时填写）
 */
@Data
@TableName("gyt_patient_narrative")
public class GytPatientNarrativeEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer patientId;

    /**
     * 问诊会话id
     */
    private Integer sessionId;

    private String outpatientNo;

    /**
     * 主述内容
     */
    private String narrative;

    /**
     * 医保人员编号
     */
    private String psnNo;

    private Date createTime;
}
