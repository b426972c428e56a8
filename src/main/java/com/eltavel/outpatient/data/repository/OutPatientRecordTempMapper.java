/*
 * MyBatis mapper for temporary visit records that adds an explicit insert and a list query beside
 * BaseMapper's CRUD.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempDTO;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempEntity;

import java.util.List;

public interface OutPatientRecordTempMapper extends BaseMapper<OutPatientRecordTempEntity> {

    /**
     * 新增临时就诊记录（ID 由数据中台或补录给出）
     */
    int insertOutPatientRecordTemp(OutPatientRecordTempEntity entity);

    /**
     * 临时就诊记录列表，新的在前
     */
    List<OutPatientRecordTempEntity> selectPageList(OutPatientRecordTempDTO dto);
}
