/*
 * Extends BaseMapper CRUD for OutOrderPayment with two calls. One finds the outpatient number
 * behind a medical insurance settlement ID within a tenant. The other sets one status on many
 * payment rows picked by ID.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutOrderPaymentMapper extends BaseMapper<OutOrderPayment> {

    /**
     * 按医保结算ID查询支付记录的门诊号
     */
    String queryPaymentRecordBySetlId(@Param("setlId") String setlId, @Param("tenantId") Integer tenantId);

    /**
     * 按ID批量变更支付单状态
     */
    int updateStatusByIds(@Param("ids") List<Integer> ids, @Param("status") Integer status);
}
