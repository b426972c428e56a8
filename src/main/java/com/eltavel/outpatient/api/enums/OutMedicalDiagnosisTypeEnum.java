/*
 * Diagnosis type codes 1 to 3, plus a helper that turns a medical record's diagnosis entities into
 * Out_DiagnosisDto lists keyed by getMedicalDiagnosisType.
 */
package com.eltavel.outpatient.api.enums;

import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.beans.BeanUtils;

/**
 * 门诊病历诊断类型
 */
@Getter
@AllArgsConstructor
public enum OutMedicalDiagnosisTypeEnum {
    DIAGNOSIS(1, "诊断"),
    MEDICAL_INSURANCE_DIAGNOSIS(2, "医保诊断"),
    DIAGNOSIS_OF_MENTE(3, "门特病诊断");

    private final Integer value;

    private final String desc;

    /**
     * 病历诊断按诊断类型分组，转为诊断参数
     */
    public static Map<Integer, List<Out_DiagnosisDto>> getDiagnosisListMap(List<OutMedicalRecordDiagnosis> diagnosisList) {
        // The LinkedHashMap keeps types in first-seen order, and entries within a type keep their
        // input order. groupingBy throws NullPointerException if any entity has a null type, and
        // the list itself must be non-null.
        return diagnosisList.stream().collect(Collectors.groupingBy(OutMedicalRecordDiagnosis::getMedicalDiagnosisType,
                LinkedHashMap::new, Collectors.mapping(diagnosis -> {
                    Out_DiagnosisDto diagnosisDto = new Out_DiagnosisDto();
                    // Spring copies each readable property whose name matches a writable,
                    // type-compatible property on the DTO; other DTO fields keep their defaults.
                    BeanUtils.copyProperties(diagnosis, diagnosisDto);
                    return diagnosisDto;
                }, Collectors.toList())));
    }
}
