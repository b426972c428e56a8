package com.eltavel.outpatient.api.model.hsPrescriptionUpload;

import lombok.Data;

/**
 * 外流处方撤销（处方流转平台 /push/rxUndo 的 data）
 */
@Data
public class HiRxnoEntity {

    /**
     * 院内处方编号
     */
    private String hospRxno;
}
