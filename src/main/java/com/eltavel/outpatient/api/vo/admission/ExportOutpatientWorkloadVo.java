/*
 * Row type for a doctor workload export read by EasyExcel. Counts are Integer, the charged amount
 * is BigDecimal, and the date is preformatted text.
 */
package com.eltavel.outpatient.api.vo.admission;

import com.alibaba.excel.annotation.ExcelProperty;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 门诊医生工作量导出的一行（由工作量按同名属性复制）
 */
@Data
public class ExportOutpatientWorkloadVo {

    @ExcelProperty("就诊日期")
    private String visitDate;

    @ExcelProperty("医生姓名")
    private String doctorName;

    @ExcelProperty("接诊人次")
    private Integer visitCount;

    @ExcelProperty("初诊人次")
    private Integer firstVisitCount;

    @ExcelProperty("复诊人次")
    private Integer furtherVisitCount;

    @ExcelProperty("处方数")
    private Integer prescriptionCount;

    /**
     * The header text names yuan as the amount's unit.
     */
    @ExcelProperty("收费金额（元）")
    private BigDecimal totalAmount;
}
