/*
 * Reads and updates outpatient orders on top of BaseMapper CRUD for OutOrder. It covers fee
 * management lists, fee details by order, patient, project or order number, a patient's orders as
 * WisOutOrder, and an update keyed by order number. It also maps orders to the prescriptions ready
 * to dispense.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.dto.order.FeeManagemenDto;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsDto;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.WisOutOrder;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeManagementVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeOrderPaidItemsVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutOrderMapper extends BaseMapper<OutOrder> {

    /**
     * With a single unannotated parameter, the mapper XML refers to the DTO's properties directly,
     * without a prefix.
     */
    List<QueryFeeManagementVo> feeManagement(FeeManagemenDto dto);

    QueryFeeDetailsVo queryFeeDetails(QueryFeeDetailsDto dto);

    /**
     * Returns one QueryFeeDetailsVo, while queryFeeDetailsByPId below returns a list for the same
     * DTO type.
     */
    QueryFeeDetailsVo queryFeeDetailsByPatientId(QueryFeeDetailsDto dto);

    List<QueryFeeDetailsVo> queryFeeDetailsByPId(QueryFeeDetailsDto dto);

    /**
     * Returns paid-item rows (QueryFeeOrderPaidItemsVo) rather than fee detail views.
     */
    List<QueryFeeOrderPaidItemsVo> queryFeeDetailsByProjectID(QueryFeeDetailsDto dto);

    /**
     * Takes patient and tenant as separate named parameters, unlike the DTO-based queries around
     * it.
     */
    List<WisOutOrder> queryOrderByPatientId(@Param("patientId") Integer patientId, @Param("tenantId") Integer tenantId);

    QueryFeeDetailsVo queryFeeDetailsByOrderNo(QueryFeeDetailsDto dto);

    /**
     * 按订单号更新订单（只更新有值的字段）
     */
    int updateByOrderNo(OutOrder order);

    /**
     * 取出这些订单中已支付、待发药的处方号
     */
    List<String> dispenseMedicineByOrder(@Param("list") List<OutOrder> list);
}
