/*
 * Adds only an auto-increment id to OutPatientHealthRecordDto and maps the result to
 * out_patient_health_record; equals and hashCode also compare the inherited fields.
 */
package com.eltavel.outpatient.api.model.medicalRecord;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.eltavel.outpatient.api.dto.medicalRecord.OutPatientHealthRecordDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 患者健康档案，随门诊病历更新
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("out_patient_health_record")
public class OutPatientHealthRecordEntity extends OutPatientHealthRecordDto {
    @TableId(type = IdType.AUTO)
    private Integer id;
}
