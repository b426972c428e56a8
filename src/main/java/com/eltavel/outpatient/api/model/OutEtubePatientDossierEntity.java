/*
 * Maps one row of out_etube_patient_dossier through MyBatis-Plus, keeping a patient's height and
 * weight as text per tenant; Lombok generates the accessors.
 */
package com.eltavel.outpatient.api.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 专家工作室（E管）患者档案
 */
@Data
@TableName("out_etube_patient_dossier")
public class OutEtubePatientDossierEntity {
    /**
     * The database assigns this key on insert, so leave it null for new rows.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private Integer patientId;

    /**
     * 身高
     */
    private String height;

    /**
     * 体重
     */
    private String weight;
}
