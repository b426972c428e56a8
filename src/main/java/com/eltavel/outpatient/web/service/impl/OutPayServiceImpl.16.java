package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentTypeEnum;
import com.eltavel.outpatient.api.hsModel.request.MoveOrderInfoRequest;
import com.eltavel.outpatient.api.hsModel.respones.MoveOrderInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.MoveSetlinfo;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.model.hsSettlement.OutHsSettlementInfoDetaiEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.util.BaseResponse;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoDetailMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OutPayServiceImpl implements OutPayService  {
@Resource
private OutHsSettlementInfoDetailMapper outHsSettlementInfoDetailMapper;


    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;

    @Autowired
    private OutOrderMapper outOrderMapper;

    @Autowired
    private HsServiceFeign hsServiceFeign;
    @Autowired
    private SysServiceFeign sysServiceFeign;
    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;

    @Autowired
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;
    @Autowired
    private OutPrescriptionService outPrescriptionService;

    private static Logger log = LoggerFactory.getLogger(OutPayServiceImpl.class);


    @Override
    public ResponseData<?> refundNotify(MoveOrderInfoRequest moveOrderInfoRequest) {
        ResponseData<MoveOrderInfoResponse> responseData = hsServiceFeign.moveOrderInfo(moveOrderInfoRequest);
        log.info("移动端医保订单结算结果查询出参{}",responseData);
        if (Objects.isNull(responseData) || responseData.isError()) {
            return responseData;
        }
        MoveOrderInfoResponse response = responseData.getData();
        String ordStas = response.getOrdStas();
        if (!ordStas.equals("7")){
            return ResponseData.error("退款失败!");
        }
        String extData = response.getExtData();
        JSONObject extDataJson = JSON.parseObject(extData);
        String setlinfo = extDataJson.getString("setlinfo");
        MoveSetlinfo moveSetlinfo = JSON.parseObject(setlinfo, MoveSetlinfo.class);

        QueryWrapper<OutOrderPayment> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                .eq("pay_order_no", moveOrderInfoRequest.getPayOrderNo());
        OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryWrapper);
        if (outOrderPayment.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_REFUNDED.getValue())){
            return ResponseData.success("退款成功,支付状态已更新");
        }
        AdmissionEntity admission = admissionMapper.queryAdmissionByOutpatientNo(outOrderPayment.getOutpatientNo(), outOrderPayment.getTenantId());
        BaseResponse outpatientsettlement = BaseResponse.success(moveSetlinfo);
        //支付信息
        outOrderPayment.setHsPayInfo(JSONObject.toJSONString(outpatientsettlement));
        outOrderPayment.setActualPayment(moveSetlinfo.getMedfeeSumamt());
        HsSettlementInfoEntity hsSettlementInfoEntity = new HsSettlementInfoEntity();
        outOrderPayment.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
        hsSettlementInfoEntity.setSettlmentStatus("2");

        outOrderPayment.setPaymentType(PaymentTypeEnum.ONLINE_PAYMENT.getValue());
        outOrderPayment.setPsnNo(moveSetlinfo.getPsnNo());
        outOrderPayment.setMdtrtId(moveSetlinfo.getMdtrtId());
        outOrderPayment.setSetlId(moveSetlinfo.getSetlId());

        outOrderPayment.setPaymentTime(DateUtils.stringToFullDate(moveSetlinfo.getSetlTime()));
        outOrderPayment.setPayCost(moveSetlinfo.getAcctPay());
        outOrderPayment.setPubCost(moveSetlinfo.getFundPaySumamt());
        outOrderPayment.setOwnCost(moveSetlinfo.getPsnCashPay());
        outOrderPayment.setPaymentTransactionNo(moveSetlinfo.getSetlId());
        outOrderPayment.setCheckerId(Integer.valueOf(moveOrderInfoRequest.getOpter()));
        outOrderPayment.setCheckerName(moveOrderInfoRequest.getOpter_name());
        outOrderPayment.setInsuplcAdmdvs(admission.getInsuplcAdmdvs());
        outOrderPayment.setInsutype(moveSetlinfo.getInsutype());
        outOrderPaymentMapper.updateById(outOrderPayment);
        //订单类型 20/30/40 的订单需退还药品库存
        Boolean isDrug = false;
        List<OutOrder> presOrderList = new ArrayList<>();
        QueryWrapper<OutOrder> queryOrderWrapper = new QueryWrapper<>();
        queryOrderWrapper.eq("status",OutpatientDataStatusEnum.NORMAL.getValue())
                .eq("pay_order_no",moveOrderInfoRequest.getPayOrderNo());
        List<OutOrder> outOrderList = outOrderMapper.selectList(queryOrderWrapper);
        for (OutOrder outOrder : outOrderList) {
            if ("20".equals(outOrder.getOrderType()) || "30".equals(outOrder.getOrderType())||"40".equals(outOrder.getOrderType())) {
                isDrug = true;
                presOrderList.add(outOrder);
            }
        }
        if (isDrug) {
            ResponseData<String> drugResponseData = outPrescriptionService.returnOfDrugInventoryQuantity(moveOrderInfoRequest.getTenantId(), presOrderList, moveOrderInfoRequest.getOpter_name(), new Integer(moveOrderInfoRequest.getOpter()));
            if (!drugResponseData.isSuccess()) {
                return drugResponseData;
            }
        }
        List<OutOrderPaymentRecord> outOrderPaymentRecords = new ArrayList<>();
        for (OutOrder order : outOrderList) {
            //修改退款
            order.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUNDED.getValue());
            int num = outOrderMapper.updateById(order);

            if (num == 0) {
                throw new RunDisplayException("变更订单信息失败");
            }
            //记录退款交易记录
            String transactionNo = UUIDUtils.getTransactionNo();
            OutOrderPaymentRecord outOrderPaymentRecord = new OutOrderPaymentRecord();
            BeanUtils.copyProperties(outOrderPayment, outOrderPaymentRecord);
            outOrderPaymentRecord.setDeliveryStatus(order.getDeliveryStatus());
            outOrderPaymentRecord.setOrderNo(order.getOrderNo());
            outOrderPaymentRecord.setStatus(PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecord.setAmount(order.getAmount().negate());
            outOrderPaymentRecord.setTotalAmount(order.getAmount());
            outOrderPaymentRecord.setActualPayment(order.getRefundAmount().negate());
            outOrderPaymentRecord.setPaymentStatus(PaymentStatusEnum.PAYMENT_REFUND_CONFIRMED.getValue());
            //退药数量
            outOrderPaymentRecord.setQuantity(-1);

            outOrderPaymentRecord.setOperationType(OperationTypeEnum.PAYMENT_REFUND.getValue());
            outOrderPaymentRecord.setTransactionNumber(transactionNo);
            if (outOrderPaymentRecord.getId() == null) {
                List<OutOrderPaymentRecord> list = outOrderPaymentRecordMapper.selectList(Wrappers.<OutOrderPaymentRecord>lambdaQuery()
                        .eq(OutOrderPaymentRecord::getTransactionNumber, transactionNo)
                        .eq(OutOrderPaymentRecord::getPaymentStatus, outOrderPayment.getPaymentStatus())
                        .eq(OutOrderPaymentRecord::getOrderNo, order.getOrderNo())
                        .eq(OutOrderPaymentRecord::getAmount, order.getAmount())
                        .eq(OutOrderPaymentRecord::getOperationType, OperationTypeEnum.PAYMENT.getValue()));
                if (list.size() > 0) {
                    Integer id = list.get(0).getId();
                    outOrderPaymentRecord.setId(id);
                }
            }

            outOrderPaymentRecords.add(outOrderPaymentRecord);
        }
        Integer recordSize = outOrderPaymentRecordMapper.batchInsert(outOrderPaymentRecords);
        if (recordSize != outOrderList.size()) {
            throw new RunDisplayException("记录支付记录失败");
        }
        //结算结算信息
        String SETLINFO = moveOrderInfoRequest.getExpContent();
        Setlinfo setlinfo1 = JSON.parseObject(SETLINFO, Setlinfo.class);
        BeanUtils.copyProperties(setlinfo1, hsSettlementInfoEntity);
        hsSettlementInfoEntity.setSetldetail(SETLINFO);
        hsSettlementInfoEntity.setTenantId(1);
        hsSettlementInfoEntity.setRefdSetlFlag(1);
        hsSettlementInfoEntity.setInsuplc_admdvs(admission.getInsuplcAdmdvs());
        log.info("退款医保结算信息，{}", JSONObject.toJSONString(hsSettlementInfoEntity));
        outHsSettlementInfoMapper.insert(hsSettlementInfoEntity);
        JSONArray jsonArray = JSONObject.parseArray(hsSettlementInfoEntity.getSetldetail());
        if (jsonArray != null && !jsonArray.isEmpty()) {
            List<OutHsSettlementInfoDetaiEntity> detailList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OutHsSettlementInfoDetaiEntity detail = new OutHsSettlementInfoDetaiEntity();
                detail.setTenantId(hsSettlementInfoEntity.getTenantId());
                detail.setSetlId(hsSettlementInfoEntity.getSetl_id());
                detail.setFundPayType(jsonObject.getString("fund_pay_type"));

                if (!StrUtil.isBlank(detail.getFundPayType())) {
                    SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                    sysDictValueDTO.setType("fund_pay_type");
                    sysDictValueDTO.setValue(detail.getFundPayType());
                    ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO,hsSettlementInfoEntity.getTenantId()+"");
                    List<SysDictValueVo> data = pageResponseData.getData().getRecords();
                    detail.setFundPayTypeName(data != null && !data.isEmpty() ? data.get(0).getLabel() : "");
                }
                detail.setFundPayamt(jsonObject.getBigDecimal("fund_payamt"));
                detail.setInscpScpAmt(jsonObject.getBigDecimal("inscp_scp_amt"));
                detail.setSetlProcInfo(jsonObject.getString("setl_proc_info"));
                detailList.add(detail);
            }
            outHsSettlementInfoDetailMapper.insertList(detailList);
        }
        return ResponseData.success();
    }

}
