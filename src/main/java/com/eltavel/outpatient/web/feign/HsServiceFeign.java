package com.eltavel.outpatient.web.feign;

import com.eltavel.outpatient.api.dto.pay.HsUploadLog;
import com.eltavel.outpatient.api.dto.pay.MedicalRecordRequest;
import com.eltavel.outpatient.api.dto.pay.PayHsUploadRequest;
import com.eltavel.outpatient.api.hsModel.request.MedicalChronicRequest;
import com.eltavel.outpatient.api.hsModel.request.MoveOrderInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.OutpatientsettlementRequest;
import com.eltavel.outpatient.api.hsModel.request.PatientInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RefundRequest;
import com.eltavel.outpatient.api.hsModel.request.RegMovePayInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RegPayInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.SetlinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.SetlinfoUpdateRequest;
import com.eltavel.outpatient.api.hsModel.request.SigninRequest;
import com.eltavel.outpatient.api.hsModel.respones.Datavo;
import com.eltavel.outpatient.api.hsModel.respones.HsBaseResponse;
import com.eltavel.outpatient.api.hsModel.respones.HsPatientInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.HsSigninResponse;
import com.eltavel.outpatient.api.hsModel.respones.MoveCreateOrderResponse;
import com.eltavel.outpatient.api.hsModel.respones.MoveOrderInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.util.ResponseData;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 医保平台
 */
@FeignClient(name = "hs-service", url = "${remote-services.hs-url}")
public interface HsServiceFeign {

    /**
     * 签到（9001）
     */
    @PostMapping("/signin")
    ResponseData<HsBaseResponse<HsSigninResponse>> hsSignin(@RequestBody SigninRequest signinRequest);

    /**
     * 获取参保人信息（1101）
     */
    @PostMapping("/patient/info")
    ResponseData<HsBaseResponse<HsPatientInfoResponse>> hsPatientInfo(@RequestBody PatientInfoRequest patientInfoRequest);

    /**
     * 人员慢特病备案查询
     */
    @PostMapping("/medical/chronic")
    ResponseData<HsBaseResponse<List>> medicalChronic(@RequestBody MedicalChronicRequest medicalChronicRequest);

    /**
     * 门诊挂号及就诊信息上传
     */
    @PostMapping("/adm/upload")
    ResponseData<Datavo> hsAdmUpload(@RequestBody RegPayInfoRequest regPayInfoRequest);

    /**
     * 门诊挂号、费用明细上传及预结算（2201/2204/2206）
     */
    @PostMapping("/preparePayment")
    ResponseData<PaymentResponse> preparePayment(@RequestBody RegPayInfoRequest regPayInfoRequest);

    /**
     * 撤销预结算
     */
    @PostMapping("/preparePayment/cancel")
    ResponseData<PaymentResponse> cancelPreparePayment(@RequestBody RefundRequest refundRequest);

    /**
     * 门诊结算（2207）
     */
    @PostMapping("/outpatient/settlement")
    ResponseData<PaymentResponse> outpatientsettlement(@RequestBody OutpatientsettlementRequest outpatientsettlementRequest);

    /**
     * 门诊结算撤销（2208）
     */
    @PostMapping("/refund")
    ResponseData<PaymentResponse> hsRefund(@RequestBody RefundRequest refundRequest);

    /**
     * 移动支付费用明细上传（创建订单）
     */
    @PostMapping("/move/preparePayment")
    ResponseData<MoveCreateOrderResponse> movePreparePayment(@RequestBody RegMovePayInfoRequest regMovePayInfoRequest);

    /**
     * 移动支付订单查询
     */
    @PostMapping("/move/orderInfo")
    ResponseData<MoveOrderInfoResponse> moveOrderInfo(@RequestBody MoveOrderInfoRequest moveOrderInfoRequest);

    /**
     * 自费病人费用明细上传（4201）
     */
    @PostMapping("/selfPatient/detail/upload")
    ResponseData<HsBaseResponse<Map<String, Object>>> selfPatientDetailUpload(@RequestBody PayHsUploadRequest payHsUploadRequest);

    /**
     * 门诊就诊信息上传（4301）
     */
    @PostMapping("/outTreatRecord")
    ResponseData<HsBaseResponse<Map<String, Object>>> outTreatRecord(@RequestBody MedicalRecordRequest medicalRecordRequest);

    /**
     * 保存医保上传日志
     */
    @PostMapping("/uploadLog/save")
    ResponseData<Object> hsUploadLogSave(@RequestBody HsUploadLog hsUploadLog);

    /**
     * 医疗保障基金结算清单信息上传（4101A）
     */
    @PostMapping("/settlement/upload")
    ResponseData<HsBaseResponse<Map<String, Object>>> settlementDetailUpload(@RequestBody SetlinfoRequest setlinfoRequest);

    /**
     * 医疗保障基金结算清单信息查询（4103）
     */
    @PostMapping("/settlement/upload/query")
    ResponseData<HsBaseResponse<Map<String, Object>>> settlementDetailUploadQuery(@RequestBody SetlinfoUpdateRequest setlinfoUpdateRequest);
}
