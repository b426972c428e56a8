/*
 * Prescription operation log entries, codes 1 to 7, each with the operation name in desc and the
 * success message in operationDescription; there is no lookup method.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 处方操作流水：操作编码、操作描述、操作结果
 */
@Getter
@AllArgsConstructor
public enum OutPrescriptionRecordEnum {
    PRESCRIPTION_ISSUANCE(1, "开具处方", "处方开具成功"),
    PRESCRIPTION_MODIFICATION(2, "修改处方", "处方修改成功"),
    PRESCRIPTION_DELETION(3, "删除处方", "处方删除成功"),
    PRESCRIPTION_VOID(4, "作废处方", "处方作废成功"),
    PRESCRIPTION_ARCHIVING(5, "处方归档", "处方归档成功"),
    DISPENSE_MEDICINE(6, "发药", "处方发药成功"),
    WITHDRAWAL_OF_MEDICATION(7, "退药", "处方退药成功");

    private final Integer value;

    private final String desc;

    private final String operationDescription;
}
