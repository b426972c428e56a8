package com.eltavel.outpatient.api.vo.medicalRecord;

import lombok.Data;

/**
 * 处方药品类型检测结果
 */
@Data
public class CheckDrugTypeVo {
    /**
     * 是否须填写处方来源医院
     */
    private Boolean flag;

    /**
     * 提示信息
     */
    private String remark;
}
