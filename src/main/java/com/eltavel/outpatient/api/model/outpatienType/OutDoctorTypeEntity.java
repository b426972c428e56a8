package com.eltavel.outpatient.api.model.outpatienType;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 医生的复诊门诊类别（排班未定门诊类别时按此挂号）
 */
@Data
@TableName("out_doctor_type")
public class OutDoctorTypeEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    private Integer doctorId;

    /**
     * 复诊门诊类别（out_outpatient_type.outpatient_type）
     */
    private String repeatTypeCode;
}
