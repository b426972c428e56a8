package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 吸烟史、饮酒史
 */
@Data
public class Out_PersonalHistoryDto {
    /**
     * 状态：0、无，1、有，2、已戒
     */
    private String status;

    /**
     * 年限
     */
    private Integer years;

    /**
     * 每日用量
     */
    private String amount;
}
