/*
 * Defines one row of a two-row-header revenue spreadsheet for EasyExcel, with Lombok's @Data
 * generating the accessors that the writer reads.
 */
package com.eltavel.outpatient.api.vo.admission;

import com.alibaba.excel.annotation.ExcelProperty;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 医生/科室收入导出的一行；表头两行，第一行（统计区间）与名称列标题在导出时改写
 */
@Data
public class ExportRevenueVo {

    /**
     * Every column repeats the same top header text, so EasyExcel merges that first header row
     * into one cell across all six columns.
     */
    @ExcelProperty({"收入明细", "名称"})
    private String name;

    @ExcelProperty({"收入明细", "就诊人次"})
    private Integer visitCount;

    @ExcelProperty({"收入明细", "挂号费（元）"})
    private BigDecimal outpatVisitTotalAmount;

    @ExcelProperty({"收入明细", "药品收入（元）"})
    private BigDecimal drugTotalAmount;

    @ExcelProperty({"收入明细", "诊疗收入（元）"})
    private BigDecimal treatmentTotalAmount;

    @ExcelProperty({"收入明细", "总收入（元）"})
    private BigDecimal totalAmount;
}
