/*
 * Two approval flags with string codes "0" and "1" and a name each; there is no lookup method.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 临时就诊记录审批标识
 */
@Getter
@AllArgsConstructor
public enum ApprovalIdentifyType {
    NO_APPROVE("0", "未审批"),
    APPROVED("1", "已审批");

    private final String code;

    private final String name;
}
