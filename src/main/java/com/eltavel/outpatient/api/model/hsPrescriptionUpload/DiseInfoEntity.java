package com.eltavel.outpatient.api.model.hsPrescriptionUpload;

import lombok.Data;

/**
 * 外流处方上传-诊断信息
 */
@Data
public class DiseInfoEntity {

    /**
     * 诊断编码
     */
    private String diagCode;

    /**
     * 诊断名称
     */
    private String diagName;

    /**
     * 诊断科室名称
     */
    private String diagDept;

    /**
     * 诊断科室编码（医保科室代码）
     */
    private String diagDeptCode;

    /**
     * 诊断时间
     */
    private String diagTime;
}
