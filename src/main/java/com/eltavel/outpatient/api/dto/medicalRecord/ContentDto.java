package com.eltavel.outpatient.api.dto.medicalRecord;

import lombok.Data;

/**
 * 病历生成内容（SDK服务）
 */
@Data
public class ContentDto {

    /**
     * 内容类型，如 image
     */
    private String type;

    /**
     * 内容地址
     */
    private String url;
}
