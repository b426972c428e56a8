/*
 * Request body for ordering treatment items. It holds header fields for the tenant, operator,
 * outpatient, department, hospital, diagnosis and settlement type, followed by a list of nested
 * Project lines. Each Project names an item and its type, a quantity and a client-computed total.
 */
package com.eltavel.outpatient.api.dto.treatment;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 保存治疗项目（开单）
 */
@Data
public class SaveTreatmentItemsDto {

    private Integer tenantId;

    private Integer operatorId;

    private String operatorName;

    private String outpatientNo;

    private Integer prescribingDepartmentId;

    private String prescribingDepartmentName;

    private Integer hospitalId;

    private String hospitalName;

    private String diagCode;

    private String diagName;

    /**
     * 结算类型
     */
    private Integer settleTypeCode;

    private String settleTypeName;

    private List<Project> projectList;

    /**
     * Static, so Project instances need no enclosing SaveTreatmentItemsDto.
     */
    @Data
    public static class Project {

        /**
         * 项目ID（系统服务）
         */
        private String itemsNo;

        /**
         * 项目类型，即订单类型编码
         */
        private String projectType;

        private Integer quantity;

        /**
         * 前端算出的金额，与项目单价×数量核对
         */
        private BigDecimal totalAmount;

        private String remark;
    }
}
