package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 家族史
 */
@Data
public class Out_FamilyHistoryDto {
    /**
     * 与患者关系
     */
    private String relation;

    /**
     * 疾病名称
     */
    private String projectName;
}
