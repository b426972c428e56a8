package com.eltavel.outpatient.api.hsModel.respones;

import lombok.Data;

/**
 * 门诊挂号（2201）输出
 */
@Data
public class Datavo {

    /**
     * 人员编号
     */
    private String psn_no;

    /**
     * 就诊ID
     */
    private String mdtrt_id;
}
