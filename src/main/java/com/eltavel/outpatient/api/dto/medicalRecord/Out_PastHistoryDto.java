package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 疾病史、手术史
 */
@Data
public class Out_PastHistoryDto {
    /**
     * 疾病或手术名称
     */
    private String projectName;

    /**
     * 发生时间
     */
    private String time;
}
