/*
 * Lists one treatment item for execution tracking: treatment number, visit, patient and category;
 * ordered, executed and absence-executed counts; amount, executing department, issue time and
 * delivery status. Lombok generates all the accessors.
 */
package com.eltavel.outpatient.api.vo.prescription;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 治疗项目执行列表
 */
@Data
public class QueryExecutionListVo {

    /**
     * 治疗项目ID
     */
    private Integer id;

    private String treatmentNo;

    private String outpatientNo;

    private String patientName;

    /**
     * 项目名称
     */
    private String name;

    private Integer treatmentCategory;

    private Integer quantity;

    private Integer executedQuantity;

    private Integer absenceExecutedQuantity;

    private BigDecimal totalAmount;

    private String executedDept;

    private Date issueTime;

    /**
     * 订单执行状态
     */
    private Integer deliveryStatus;
}
