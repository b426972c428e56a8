/*
 * Only the waiting-for-audit state, code 0, has a constant; there is no lookup method.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 处方审核状态（0 待审核，1 通过，2 不通过）
 */
@Getter
@AllArgsConstructor
public enum PrescriptionAuditStatusEnum {
    AUDIT_WAIT(0, "待审核");

    private final Integer value;

    private final String desc;
}
