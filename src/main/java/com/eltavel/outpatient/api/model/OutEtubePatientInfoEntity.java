/*
 * Maps a row of out_etube_patient_info that links a tenant to a patient, with a key the database
 * generates.
 */
package com.eltavel.outpatient.api.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 专家工作室（E管）在管患者
 */
@Data
@TableName("out_etube_patient_info")
public class OutEtubePatientInfoEntity {
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private Integer patientId;
}
