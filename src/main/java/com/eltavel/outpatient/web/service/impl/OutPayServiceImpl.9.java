package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.hsModel.request.OutpatientsettlementRequest;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.SdkServiceFeign;
import com.eltavel.outpatient.web.service.OutPayService;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OutPayServiceImpl implements OutPayService {
    @Autowired
    private PatientMapper patientMapper;
    @Autowired
    private SdkServiceFeign sdkServiceFeign;

    /** Print the receipt. */
    private void FPrint(List<OutOrder> outOrderList) {
        SysEasyEntity sysEasyEntity = new SysEasyEntity();
        for (OutOrder outOrder : outOrderList) {
            if (outOrder != null) {
                //根据处方号，打印电子小票
                String prescriptionNo = outOrder.getPrescriptionNo();
                if (StringUtils.isNotBlank(prescriptionNo)) {
                    sysEasyEntity.setId(prescriptionNo);
                    sdkServiceFeign.printerReceipt(sysEasyEntity);
                }
            }
        }

    }

    /**
     * Builds the outpatient settlement feign request.
     *
     * @param paymentResponse response from the pre-settlement
     * @param hsPayDto        payment request DTO
     * @return the settlement feign request
     */
    private OutpatientsettlementRequest generateOutpatientsettlment(PaymentResponse paymentResponse, HsPayDto hsPayDto) {
        Setlinfo preSetlinfo = paymentResponse.getSetlinfo();
        OutpatientsettlementRequest outpatientsettlementRequest = new OutpatientsettlementRequest();
        //个人编号
        outpatientsettlementRequest.setPsn_no(preSetlinfo.getPsn_no());
        //医疗类别
        outpatientsettlementRequest.setMed_type(preSetlinfo.getMed_type());
        //就诊凭证编号
        outpatientsettlementRequest.setMdtrt_cert_no(paymentResponse.getMdtrtCertNo());
        //就诊凭证类型
        outpatientsettlementRequest.setMdtrt_cert_type(preSetlinfo.getMdtrt_cert_type());
        //医疗总费用
        outpatientsettlementRequest.setMedfee_sumamt(preSetlinfo.getMedfee_sumamt().toString());
        //个人结算方式
        outpatientsettlementRequest.setPsn_setlway(Objects.isNull(hsPayDto.getPsnSetlway()) ? "01" : hsPayDto.getPsnSetlway());
        //就诊ID
        outpatientsettlementRequest.setMdtrt_id(preSetlinfo.getMdtrt_id());
        //交易流水号
        outpatientsettlementRequest.setChrg_bchno(hsPayDto.getPayOrderNo());
        //险种类型
        outpatientsettlementRequest.setInsutype(preSetlinfo.getInsutype());
        //账户使用标志
        outpatientsettlementRequest.setAcct_used_flag(Objects.isNull(hsPayDto.getAcctUsedFlag()) ? "1" : hsPayDto.getAcctUsedFlag());
        //电子发票号
        outpatientsettlementRequest.setInvono("");
        //全自费金额
        outpatientsettlementRequest.setFulamt_ownpay_amt(preSetlinfo.getFulamt_ownpay_amt().toString());
        //超限价自费费用
        outpatientsettlementRequest.setOverlmt_selfpay(preSetlinfo.getOverlmt_selfpay().toString());
        //先行自付金额
        outpatientsettlementRequest.setPreselfpay_amt(preSetlinfo.getPreselfpay_amt().toString());
        //符合政策范围金额
        outpatientsettlementRequest.setInscp_scp_amt(preSetlinfo.getInscp_scp_amt().toString());
        //证件类型
        outpatientsettlementRequest.setPsn_cert_type(preSetlinfo.getPsn_cert_type());
        //证件号码
        outpatientsettlementRequest.setCertno(preSetlinfo.getCertno());
        //人员类别
        outpatientsettlementRequest.setPsn_type(preSetlinfo.getPsn_type());
        //姓名
        outpatientsettlementRequest.setPsn_name(preSetlinfo.getPsn_name());
        //参保地医保区划
        outpatientsettlementRequest.setInsuplc_admdvs(paymentResponse.getInsuplcAdmdvs());
        //病人机构号
        outpatientsettlementRequest.setTenantId(hsPayDto.getTenantId());
        //经办人类型
        outpatientsettlementRequest.setOpter_type(hsPayDto.getOpter_type());
        //经办人
        outpatientsettlementRequest.setOpter(hsPayDto.getOpter());
        //经办人姓名
        outpatientsettlementRequest.setOpter_name(hsPayDto.getOpter_name());
        //识别号
        outpatientsettlementRequest.setSign_no(hsPayDto.getSign_no());
        //患者支付方式
        outpatientsettlementRequest.setPaymentMethod(hsPayDto.getPaymentMethod());
        //个人现金支出
        outpatientsettlementRequest.setPsn_cash_pay(paymentResponse.getSetlinfo().getPsn_cash_pay());

        //补充患者的卡号
        PatientEntity patientEntity = patientMapper.selectById(paymentResponse.getPatientId());
        if (!Objects.isNull(patientEntity)) {
            outpatientsettlementRequest.setCard_sn(patientEntity.getCardSn());
        }
        return outpatientsettlementRequest;
    }



}
