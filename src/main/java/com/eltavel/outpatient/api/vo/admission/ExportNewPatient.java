/*
 * Row type for an EasyExcel export; each @ExcelProperty value becomes a column header, in field
 * order. The visit time arrives as preformatted text, and the quantity stays an exact BigDecimal.
 */
package com.eltavel.outpatient.api.vo.admission;

import com.alibaba.excel.annotation.ExcelProperty;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 新患者识别导出的一行（一种处方药品一行）
 */
@Data
public class ExportNewPatient {

    @ExcelProperty("就诊时间")
    private String visitTime;

    @ExcelProperty("患者ID")
    private Integer patientId;

    @ExcelProperty("患者姓名")
    private String patientName;

    @ExcelProperty("证件号码")
    private String cardNo;

    @ExcelProperty("接诊医生")
    private String doctorName;

    @ExcelProperty("初/复诊")
    private String firstVisitFlagLabel;

    @ExcelProperty("诊断")
    private String diagNosis;

    @ExcelProperty("药品名称")
    private String drugName;

    @ExcelProperty("规格")
    private String drugSpec;

    /**
     * Drug quantity can be fractional because it is a BigDecimal.
     */
    @ExcelProperty("数量")
    private BigDecimal drugNum;
}
