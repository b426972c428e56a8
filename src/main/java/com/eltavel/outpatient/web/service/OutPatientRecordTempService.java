package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.model.datacenter.ApprovalDTO;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempDTO;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempEntity;
import com.eltavel.outpatient.api.util.ResponseData;
import com.github.pagehelper.PageInfo;

/**
 * 临时就诊记录（数据中台推送）
 */
public interface OutPatientRecordTempService {

    /**
     * 分页查询临时就诊记录（姓名、手机号、证件号脱敏）
     */
    ResponseData<PageInfo<OutPatientRecordTempEntity>> pageList(OutPatientRecordTempDTO dto);

    /**
     * 审批临时就诊记录，结果发往数据中台
     */
    ResponseData approval(ApprovalDTO approvalDTO);

    /**
     * 补录临时就诊记录
     */
    ResponseData add(OutPatientRecordTempEntity entity);
}
