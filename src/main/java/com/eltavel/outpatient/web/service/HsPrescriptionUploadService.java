package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.FastPrescriptionDto;
import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.HsPrescriptionUploadDto;
import com.eltavel.outpatient.api.util.ResponseData;

/**
 * 医保处方流转（外流处方上传/撤销、极速开方）
 */
public interface HsPrescriptionUploadService {

    /**
     * 外流处方上传（医保挂号后推送处方流转平台）
     */
    ResponseData uploadChk(HsPrescriptionUploadDto dto);

    /**
     * 外流处方撤销
     */
    ResponseData rxUndo(HsPrescriptionUploadDto dto);

    /**
     * 极速开方：挂免费号并保存处方，返回门诊号
     */
    String fastPrescription(FastPrescriptionDto dto);
}
