/*
 * Declares the outpatient order and fee operations. saveOrder splits orders by OrderTypeEnum.
 * Other methods look up orders by prescription number, outpatient number, order number or patient,
 * and list fees as summaries, details, paid items or per-project totals. paymentOrderUpdate
 * changes an order's status. Most methods wrap their results in ResponseData. The two pending-fee
 * lookups by order number return plain lists, as does the prescription-number search.
 */
package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.dto.order.FeeManagemenDto;
import com.eltavel.outpatient.api.dto.order.PaymentOrderUpdateDTO;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsDto;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsListDto;
import com.eltavel.outpatient.api.dto.order.QueryOrderDto;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.WisOutOrder;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsListVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeManagementVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeOrderPaidItemsVo;

import java.util.List;

/**
 * Order lookups return two models: OutOrder for most queries and WisOutOrder for the
 * pending-payment and order-number queries.
 */
public interface OutOrderService {
    /**
     * 拆单
     */
    void saveOrder(OrderTypeEnum orderType, SaveOrderDto orderDto);

    /**
     * 条件查询查询
     */
    List<OutOrder> getOrderListByPrescriptionNos(List<String> orderType,List<String> prescriptionNos);

    /**
     * 查询费用管理列表
     */
    ResponseData<PageResult<QueryFeeManagementVo>> feeManagement(FeeManagemenDto dto);
    /**
     * 费用列表查询
     */
    ResponseData<QueryFeeDetailsVo> queryFeeDetails(QueryFeeDetailsDto dto);

    /**
     * 根据患者查询费用列表
     */
    ResponseData<QueryFeeDetailsVo> queryFeeDetailsByPatientId(QueryFeeDetailsDto dto);

    /**
     * 根据条件查询 付费详情
     */
    ResponseData<List<QueryFeeDetailsVo>> queryFeeDetailsByPId(QueryFeeDetailsDto dto);

    /**
     * 查询缴费单明细
     */
    ResponseData<List<QueryFeeOrderPaidItemsVo>> queryFeePaidDetails(QueryFeeDetailsDto dto);

    /**
     * 根据就诊号查询费用,并且按照项目汇总
     */
    ResponseData<List<QueryFeeDetailsListVo>> queryFeeDetailsByProjectID(QueryFeeDetailsListDto dto);


    /**
     * 查询待缴费列表
     */
    List<QueryFeeDetailsListVo> queryFeeDetailsByOrderNo(List<String> orderNo);

    /**
     * 查询问诊待缴费列表
     */
    List<QueryFeeDetailsListVo> queryFeeItemByOrderNo(List<String> orderNo);

    /**
     * 根据条件查询 付费详情
     */
    ResponseData<List<OutOrder>> queryByPresNoAndOutNo(QueryOrderDto dto);

    /**
     * Uses the same QueryOrderDto as the prescription-number lookup above, but matches on main id
     * and outpatient number.
     */
    ResponseData<List<OutOrder>> queryByMainIdAndOutNo(QueryOrderDto dto);

    /**
     * Pending orders are selected by patient id within one tenant, and the result is wrapped in
     * ResponseData.
     */
    ResponseData<List<WisOutOrder>> queryByWaitPayByPatientId(Integer patientId,Integer tenantId);
    /**
     * 根据订单查询订单详情数据
     */
    ResponseData<QueryFeeDetailsVo> wisQueryFeeDetailsByOrderNo(QueryFeeDetailsDto dto);
    /**
     * 修改订单状态
     */
    ResponseData paymentOrderUpdate(PaymentOrderUpdateDTO dto);
}
