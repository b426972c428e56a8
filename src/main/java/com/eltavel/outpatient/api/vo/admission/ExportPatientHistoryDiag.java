/*
 * Export row listing visit time, outpatient number, patient identity, department, doctor and
 * diagnosis. EasyExcel takes headers from the @ExcelProperty values and column order from the
 * field order.
 */
package com.eltavel.outpatient.api.vo.admission;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 患者历史诊断导出的一行
 */
@Data
public class ExportPatientHistoryDiag {

    @ExcelProperty("就诊时间")
    private String visitTime;

    @ExcelProperty("门诊号")
    private String outpatientNo;

    @ExcelProperty("患者姓名")
    private String patientName;

    @ExcelProperty("性别")
    private String patientSex;

    @ExcelProperty("年龄")
    private Integer patientAge;

    @ExcelProperty("证件号码")
    private String cardNo;

    @ExcelProperty("就诊科室")
    private String deptName;

    @ExcelProperty("接诊医生")
    private String doctorName;

    @ExcelProperty("诊断")
    private String diagNosis;
}
