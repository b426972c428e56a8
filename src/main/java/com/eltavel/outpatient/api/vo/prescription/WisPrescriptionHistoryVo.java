/*
 * Extends the base prescription with hospital, visit date text, patient name, and age and sex as
 * strings, plus the diagnosis list; equality includes the inherited fields.
 */
package com.eltavel.outpatient.api.vo.prescription;

import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 智慧医院历史处方
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WisPrescriptionHistoryVo extends WesternMedicinePrescriptionsVo {

    private String hospitalName;

    /**
     * 就诊时间
     */
    private String admDate;

    private String name;

    private String age;

    /**
     * 性别：M 男，F 女
     */
    private String sex;

    private List<Out_DiagnosisDto> diagnosis;
}
