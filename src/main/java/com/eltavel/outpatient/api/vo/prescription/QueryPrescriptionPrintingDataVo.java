/*
 * Groups what a prescription printout needs: the admission entity, the prescriptions with their
 * drugs, and the visit's diagnoses, all reachable through Lombok getters.
 */
package com.eltavel.outpatient.api.vo.prescription;

import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;

import java.util.List;

import lombok.Data;

/**
 * 处方打印数据
 */
@Data
public class QueryPrescriptionPrintingDataVo {

    private AdmissionEntity admissionEntity;

    private List<WesternMedicinePrescriptionsVo> prescriptionsVos;

    private List<Out_DiagnosisDto> diagnosis;
}
