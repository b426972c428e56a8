package com.eltavel.outpatient.api.sysModel.respones;

import lombok.Data;

/**
 * 医生信息（HIS系统服务）
 */
@Data
public class SysDoctorIdVo {

    /**
     * 医生（用户）ID
     */
    private Integer userId;

    /**
     * 医生姓名
     */
    private String userName;

    /**
     * 头像
     */
    private String avatar;

    /**
     * 医生职称（字典 sys_doctor_title）
     */
    private String doctorTitle;

    /**
     * 科室编码
     */
    private String departmentId;

    /**
     * 科室名称
     */
    private String departmentName;

    /**
     * 医保贯标码
     */
    private String hsCode;
}
