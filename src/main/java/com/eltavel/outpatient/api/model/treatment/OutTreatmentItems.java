/*
 * Maps a treatment item ordered at a visit to out_treatment_items. It records what was ordered, by
 * whom and for which visit, how many units are executed or pending, where it is executed, specimen
 * and barcode details, and its times and status. Two labels are kept only in memory.
 */
package com.eltavel.outpatient.api.model.treatment;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 门诊治疗项目（检验、检查、治疗等）
 */
@Data
@TableName("out_treatment_items")
public class OutTreatmentItems {

    /**
     * Database-assigned key; the detail and execution tables refer to it through their
     * outTreatmentId.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 治疗单号
     */
    private String treatmentNo;

    /**
     * 项目ID（系统服务）
     */
    private String itemsNo;

    private String itemsCode;

    private String name;

    private String unit;

    private String outpatientNo;

    private String medicalRecordNo;

    /**
     * 治疗类别（与订单类型编码相同）
     */
    private Integer treatmentCategory;

    /**
     * The ordered, pending and executed counts are separate columns, and nothing in this type
     * links them, so updating one count leaves the others unchanged.
     */
    private Integer quantity;

    /**
     * 未执行数量
     */
    private Integer absenceExecutedQuantity;

    private Integer executedQuantity;

    private BigDecimal unitPriceAmount;

    private BigDecimal totalAmount;

    private Integer prescribingDoctorId;

    private String prescribingDoctorName;

    private Integer prescribingDepartmentId;

    private String prescribingDepartmentName;

    private Integer hospitalId;

    private String hospitalName;

    private String diagCode;

    private String diagName;

    private Integer executedDeptId;

    private String executedDept;

    private String executedDeptPosition;

    /**
     * 标本
     */
    private String specimen;

    private String specimenLabel;

    private String inspectType;

    private String inspectTypeLabel;

    /**
     * 条码号
     */
    private String barcodeNumber;

    private Date issueTime;

    private Date executedTime;

    private Date printingTime;

    private Integer status;

    private String remark;

    private Integer createId;

    private Date createTime;

    private Integer updateId;

    /**
     * statusName and unitName are exist = false, so queries leave them null until code fills them.
     */
    @TableField(exist = false)
    private String statusName;

    @TableField(exist = false)
    private String unitName;
}
