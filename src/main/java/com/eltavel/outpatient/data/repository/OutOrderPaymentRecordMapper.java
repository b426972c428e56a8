/*
 * Adds a batch insert of payment and refund entries (OutOrderPaymentRecord), bound as list, to
 * BaseMapper CRUD.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutOrderPaymentRecordMapper extends BaseMapper<OutOrderPaymentRecord> {

    /**
     * 批量新增支付/退款流水，返回新增条数
     */
    Integer batchInsert(@Param("list") List<OutOrderPaymentRecord> list);
}
