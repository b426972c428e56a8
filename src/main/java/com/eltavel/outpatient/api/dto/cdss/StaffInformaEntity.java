package com.eltavel.outpatient.api.dto.cdss;

import lombok.Data;

/**
 * CDSS 工作人员信息
 */
@Data
public class StaffInformaEntity {

    /**
     * 医院
     */
    private String 医院;

    /**
     * 科室
     */
    private String 科室;

    /**
     * 姓名
     */
    private String 姓名;

    /**
     * 账号ID
     */
    private String 账号ID;

    /**
     * 角色
     */
    private String 角色;
}
