/*
 * One prescription in the push payload, with patient, delivery, dose, diagnosis and doctor fields.
 * All of them are Strings, so numbers such as age and dose travel as text.
 */
package com.eltavel.outpatient.api.model.prescription.tisane;

import lombok.Data;

/**
 * 代煎推送的处方
 */
@Data
public class TisanePrescriptionEntity {

    private String hospitalkey;

    /**
     * 处方编号
     */
    private String pspnum;

    private String name;

    private String sex;

    private String age;

    private String phone;

    private String dtbaddress;

    private String dtbphone;

    /**
     * 剂数
     */
    private String dose;

    private String diagresult;

    private String doctor;

    private String remark;
}
