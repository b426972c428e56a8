/*
 * Wraps a single list of DataListInfo entries, with Lombok accessors.
 */
package com.eltavel.outpatient.api.vo.thirdUseDrugVerify;

import java.util.List;

import lombok.Data;

/**
 * 合理用药审查结果
 */
@Data
public class DataInfo {

    private List<DataListInfo> list;
}
