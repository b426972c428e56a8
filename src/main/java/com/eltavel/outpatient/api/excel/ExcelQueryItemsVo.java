/*
 * One exported Excel row whose column headers come from @ExcelProperty. If rows are filled by
 * same-name property copying, renaming a field leaves its column empty.
 */
package com.eltavel.outpatient.api.excel;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 诊疗记录导出的一行（由诊疗记录按同名属性复制）
 */
@Data
public class ExcelQueryItemsVo {

    @ExcelProperty("患者姓名")
    private String patientName;

    @ExcelProperty("性别")
    private String patientSex;

    @ExcelProperty("就诊卡号")
    private String patientCardNo;

    @ExcelProperty("项目名称")
    private String name;

    @ExcelProperty("数量")
    private Integer quantity;

    /**
     * Payment status is held as display text, not as a code.
     */
    @ExcelProperty("支付状态")
    private String paymentStatusStr;
}
