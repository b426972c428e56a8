/*
 * Carries one row of per-doctor visit counts for spreadsheet export; each field becomes one
 * single-row column headed by its @ExcelProperty text, and Lombok generates the accessors.
 */
package com.eltavel.outpatient.api.vo.admission;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 门诊医生接诊次数统计导出的一行
 */
@Data
public class ExportVisitCount {

    @ExcelProperty("科室")
    private String deptName;

    @ExcelProperty("医生姓名")
    private String doctorName;

    @ExcelProperty("接诊次数")
    private Integer visitCount;

    @ExcelProperty("初诊次数")
    private Integer firstVisitCount;

    @ExcelProperty("复诊次数")
    private Integer furtherVisitCount;
}
