/*
 * Declares patient archive operations: loading by id, creating a record, checking an identity card
 * and fetching insured-person info by an insurance voucher code.
 */
package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.patient.CheckCardNoCorrectnessDto;
import com.eltavel.outpatient.api.dto.patient.HsPatientInfoDto;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.patient.CheckCardNoCorrectnessVo;
import com.eltavel.outpatient.api.vo.patient.HsPatientInfoVo;

/**
 * Only the two queries wrap their result in ResponseData; insert returns a bare int and the card
 * check returns its VO directly.
 */
public interface PatientService {

    /**
     * 根据ID查询患者档案
     */
    ResponseData<PatientEntity> queryById(Integer id);

    /**
     * 新建患者档案（生成病历号）
     */
    int insert(PatientEntity entity);

    /**
     * 校验患者身份证信息
     */
    CheckCardNoCorrectnessVo checkCardNoCorrectness(CheckCardNoCorrectnessDto dto);

    /**
     * 按就诊凭证获取参保人信息（医保 1101）
     */
    ResponseData<HsPatientInfoVo> queryPatientInfoByEcCode(HsPatientInfoDto dto);
}
