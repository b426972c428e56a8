/*
 * Holds paging input for temporary visit records: the current page and the page size.
 */
package com.eltavel.outpatient.api.model.datacenter;

import lombok.Data;

/**
 * 临时就诊记录分页查询入参
 */
@Data
public class OutPatientRecordTempDTO {

    private Integer current;

    private Integer size;
}
