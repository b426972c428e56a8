/*
 * Three nullable Integer fields under Lombok @Data; nothing here checks that an identifier is set.
 */
package com.eltavel.outpatient.api.dto.treatment;

import lombok.Data;

/**
 * 打印的一个项目：已保存的传治疗项目ID，未保存的传项目ID（系统服务）与数量
 */
@Data
public class PrintItemDto {

    private Integer outTreatmentId;

    private Integer treatmentItemsNo;

    private Integer quantity;
}
