package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 过敏史
 */
@Data
public class Out_AllergyHistoryDto {
    /**
     * 过敏源
     */
    private String projectName;

    /**
     * 过敏反应
     */
    private String reaction;
}
