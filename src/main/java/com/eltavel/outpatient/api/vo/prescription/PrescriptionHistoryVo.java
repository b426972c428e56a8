/*
 * Extends WesternMedicinePrescriptionsVo with a hospital name and a diagnosis list. Because
 * callSuper is true, equality also compares the inherited prescription fields.
 */
package com.eltavel.outpatient.api.vo.prescription;

import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 历史处方
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PrescriptionHistoryVo extends WesternMedicinePrescriptionsVo {

    private String hospitalName;

    private List<Out_DiagnosisDto> diagnosis;
}
