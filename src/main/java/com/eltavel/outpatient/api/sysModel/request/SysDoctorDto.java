package com.eltavel.outpatient.api.sysModel.request;

import lombok.Data;

/**
 * 查询医生入参（HIS系统服务）
 */
@Data
public class SysDoctorDto {

    /**
     * 医生（用户）ID
     */
    private Integer id;
}
