/*
 * Generic key-and-value pair; both parts are text, so numeric counts need parsing.
 */
package com.eltavel.outpatient.api.vo.netHospital;

import lombok.Data;

/**
 * 键值（药品编号-购买次数）
 */
@Data
public class KeyValueQueryVo {

    private String key;

    private String value;
}
