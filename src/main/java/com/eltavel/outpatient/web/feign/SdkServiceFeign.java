package com.eltavel.outpatient.web.feign;

import com.eltavel.outpatient.api.dto.cdss.Whole;
import com.eltavel.outpatient.api.dto.medicalRecord.ContentDto;
import com.eltavel.outpatient.api.dto.pay.ICBCOrderEntity;
import com.eltavel.outpatient.api.dto.pay.ICBCPayDto;
import com.eltavel.outpatient.api.dto.pay.IcbcRefundDto;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.cdss.CDSSDiagnoseResponse;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * SDK服务：工行付款码支付与退款、微信支付与退款、小票打印、病历生成、CDSS
 */
@FeignClient(name = "sdk-service", url = "${remote-services.sdk-url}")
public interface SdkServiceFeign {

    /**
     * 工行付款码支付
     */
    @PostMapping("/icbc/microPay")
    ResponseData<ICBCOrderEntity> microPay(@RequestBody ICBCPayDto icbcPayDto);

    /**
     * 工行退款
     */
    @PostMapping("/icbc/refund")
    ResponseData<ICBCOrderEntity> refund(@RequestBody IcbcRefundDto icbcRefundDto);

    /**
     * 微信支付下单（商户订单号为支付流水号）
     */
    @PostMapping("/wechat/pay")
    ResponseData<ICBCOrderEntity> wechatPay(@RequestBody ICBCPayDto payDto);

    /**
     * 微信支付查单
     */
    @PostMapping("/wechat/query")
    ResponseData<ICBCOrderEntity> wechatQuery(@RequestBody ICBCPayDto payDto);

    /**
     * 微信退款
     */
    @PostMapping("/wechat/refund")
    ResponseData<ICBCOrderEntity> wechatRefund(@RequestBody IcbcRefundDto refundDto);

    /**
     * 按处方号打印电子小票
     */
    @PostMapping("/printer/receipt")
    ResponseData<Object> printerReceipt(@RequestBody SysEasyEntity sysEasyEntity);

    /**
     * 由附件生成门诊病历
     */
    @PostMapping("/medicalRecord/generate")
    ResponseData<Object> generateMedicalRecord(@RequestBody List<ContentDto> contentDtos);

    /**
     * CDSS 诊断画像（疑似诊断）
     */
    @PostMapping("/cdss/diagnosePortrait")
    ResponseData<CDSSDiagnoseResponse> getCDSSDiagnosePortrait(@RequestBody Whole whole);
}
