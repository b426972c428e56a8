/*
 * Uploads outpatient medical-insurance settlement lists for a batch of settlement ids and records
 * the outcome per settlement. The endpoint loads the tenant's settlement records and signs in to
 * the insurance service once, so every upload in the batch shares one sign number. For each record
 * it queries the insurance side first. When no list exists there, it builds a SetlinfoRequest from
 * payment, admission, patient, diagnosis, order and doctor data and uploads it; otherwise it
 * reuses the returned list serial. Each branch writes an upload status back to the settlement
 * table and adds one result map to the response, while a Redis marker keyed by the first id
 * brackets the work.
 */
package com.eltavel.outpatient.web.mvc.controller;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.HsSettleUploadRequst;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.hsModel.request.SetlinfoRequest;
import com.eltavel.outpatient.api.hsModel.request.SetlinfoUpdateRequest;
import com.eltavel.outpatient.api.hsModel.request.SigninRequest;
import com.eltavel.outpatient.api.hsModel.respones.HsBaseResponse;
import com.eltavel.outpatient.api.hsModel.respones.HsSigninResponse;
import com.eltavel.outpatient.api.hsModel.respones.Signinoutb;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutMedicalRecordDiagnosisMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/outpatSettleUpload")
public class HsOutputSettleUploadController {

    private static final Logger log = LoggerFactory.getLogger(HsOutputSettleUploadController.class);


    @Autowired
    private OutHsSettlementInfoMapper outHsSettlementInfoMapper;
    @Autowired
    private HsServiceFeign hsServiceFeign;
    @Autowired
    private PatientMapper patientMapper;
    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;
    @Autowired
    private OutMedicalRecordDiagnosisMapper outMedicalRecordDiagnosisMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private SysServiceFeign sysServiceFeign;
    /**
     * Supplies the tenant id that scopes the settlement, payment-id, admission, patient and
     * diagnosis lookups and the insurance calls.
     */
    @Autowired
    private CommonRequest commonRequest;
    /**
     * Used only for the in-progress marker set before the batch and deleted after it.
     */
    @Resource
    private RedisUtil redisUtil;

    /**
     * Returns an error for an empty request or when no settlement records are found; otherwise
     * returns success with one map per loaded record holding setlId, message and statusCode, where
     * "1" means uploaded or already present, "2" means the insurance service did not report
     * success, and "0" means processing threw.
     */
    @RequestMapping("/settleUpload")
    public ResponseData settleUpload(@RequestBody HsSettleUploadRequst param) {
        // Covers a null body, a null id list and an empty list, so the get(0) calls below always
        // have an element to read.
        if (param == null || param.getSetlIds() == null || param.getSetlIds().isEmpty()){
            return ResponseData.error("上传id不能为空！");
        }
        // Only the first id is used as the key, with a lifetime argument of 300; the same key is
        // deleted on the empty-result path and after the loop.
        redisUtil.set(param.getSetlIds().get(0),"正在上传中！",300);
        Integer tenantId = commonRequest.getTenant();
        // Ids with no matching record for this tenant get no entry in the response, since the loop
        // runs over the loaded records, not over the requested ids.
        List<HsSettlementInfoEntity> hsSettlementInfoEntityList = outHsSettlementInfoMapper.queryHsSettlmentInfoByIds(param.getSetlIds(), tenantId);
        if (hsSettlementInfoEntityList == null || hsSettlementInfoEntityList.isEmpty()) {
            // Nothing will be uploaded, so the marker is removed before the early error return.
            redisUtil.del(param.getSetlIds().get(0));
            return ResponseData.error("结算信息为空！");
        }
        // 2101 签到，获得签到编号
        SigninRequest signinRequest = new SigninRequest();
        signinRequest.setOpter_no("57"); // 操作员代码
        signinRequest.setTenantId(tenantId);
        String signNo;
        // Sign-in happens once per request, before the loop, and its sign number is reused by
        // every upload in the batch.
        ResponseData hsBaseResponseResponseData = hsServiceFeign.hsSignin(signinRequest);
        if (hsBaseResponseResponseData.isSuccess() && !Objects.isNull(hsBaseResponseResponseData.getData())) {
            // HsSigninResponse.class is passed as the actual type argument so fastjson can resolve
            // the generic output type; the data is serialized to a JSON string and reparsed to
            // turn it into the typed response.
            TypeReference<HsBaseResponse<HsSigninResponse>> typeReference = new TypeReference<HsBaseResponse<HsSigninResponse>>(HsSigninResponse.class) {
            };
            HsBaseResponse<HsSigninResponse> hsBaseResponse = JSONObject.parseObject(JSONObject.toJSONString(hsBaseResponseResponseData.getData()), typeReference.getType());
            log.info("医保登录返回：{}", hsBaseResponse);
            Signinoutb signinoutb = hsBaseResponse.getOutput() == null ? null : hsBaseResponse.getOutput().getSigninoutb();
            // A missing output or signinoutb falls back to the same "99999" value as a failed
            // sign-in, so the batch continues instead of stopping.
            signNo = signinoutb == null ? "99999" : signinoutb.getSign_no();
        } else {
            // 签到失败直接用默认
            signNo = "99999";
        }

        // Results are appended in the order of the loaded records, one per record, from either the
        // normal path or the catch block.
        List<Map<String, String>> uploadResponse = new ArrayList<>();
        hsSettlementInfoEntityList.forEach(hsSettlementInfoEntity -> {
            // Each record has its own try block, so an exception on one settlement becomes a
            // statusCode "0" entry and the loop moves on to the next.
            try {
                // res is filled only when the list query succeeds; otherwise it stays empty and
                // the check after the branch fills it with a statusCode "2" entry.
                Map<String, String> res = new HashMap<>();
                // 1. 先查询是否上传过清单
                SetlinfoUpdateRequest setlinfoUpdateRequest = new SetlinfoUpdateRequest();
                setlinfoUpdateRequest.setPsn_no(hsSettlementInfoEntity.getPsn_no());
                setlinfoUpdateRequest.setMdtrt_id(hsSettlementInfoEntity.getMdtrt_id());
                setlinfoUpdateRequest.setSetl_id(hsSettlementInfoEntity.getSetl_id());
                setlinfoUpdateRequest.setTenantId(tenantId);
                // 4103 结算清单查询
                ResponseData<?> queryResData = hsServiceFeign.settlementDetailUploadQuery(setlinfoUpdateRequest);
                log.error("4103结算清单查询 ，结算id：{} ，回参：{}", hsSettlementInfoEntity.getSetl_id(), JSON.toJSONString(queryResData));
                // Only the id and the fields set below are filled in, so with MyBatis-Plus's
                // default field strategy updateById writes only those columns and leaves the
                // others as they are.
                HsSettlementInfoEntity updateParam = new HsSettlementInfoEntity();
                if (!Objects.isNull(queryResData)) {
                    if (queryResData.isSuccess()) {
                        // The query data is reparsed as a JSONObject; if output or setlinfo is
                        // absent, the resulting NullPointerException is handled by the catch block
                        // and reported with statusCode "0".
                        JSONObject queryOutput = JSONObject.parseObject(JSONObject.toJSONString(queryResData.getData()));
                        JSONObject output = queryOutput.getJSONObject("output");
                        JSONObject setlinfo = output.getJSONObject("setlinfo");
                        // 医保系统中查询不到清单时上传；能查询到则直接更新医院结算数据表
                        if (setlinfo.isEmpty()) {
                            // 查询his系统门诊号
                            String outpatientNo = outOrderPaymentMapper.queryPaymentRecordBySetlId(hsSettlementInfoEntity.getSetl_id(), tenantId);
                            if (outpatientNo == null) {
                                // 通过人员编号、金额和支付日期在支付记录中获取门诊号
                                List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(
                                        Wrappers.<OutOrderPayment>lambdaQuery()
                                                .eq(OutOrderPayment::getPsnNo, hsSettlementInfoEntity.getPsn_no())
                                                .eq(OutOrderPayment::getAmount, hsSettlementInfoEntity.getMedfee_sumamt())
                                                .eq(OutOrderPayment::getPubCost, hsSettlementInfoEntity.getFund_pay_sumamt())
                                                .eq(OutOrderPayment::getStatus, PaymentRecordsStatusEnum.STATUS_NORMAL.getValue())
                                                .apply("DATE_FORMAT(payment_time, '%Y-%m-%d') = {0}", hsSettlementInfoEntity.getSetl_time().substring(0, 10))
                                );
                                ExceptionUtils.createException(log, outOrderPayments.isEmpty(), "500", "未查询到结算对应的支付记录");
                                outpatientNo = outOrderPayments.get(0).getOutpatientNo();
                            }
                            log.info("outpatientNo: {}", outpatientNo);
                            // 查询his系统入院证唯一凭证号
                            AdmissionEntity admission = admissionMapper.queryAdmissionByOutpatientNoOne(outpatientNo, tenantId);
                            // 查询患者信息
                            PatientEntity patientEntity = patientMapper.queryPatientByCardNoAndTenantId(hsSettlementInfoEntity.getCertno(), tenantId);
                            ExceptionUtils.createException(log, patientEntity == null, "500", "未查询到患者信息");
                            SetlinfoRequest setlinfoRequest = new SetlinfoRequest();
                            setlinfoRequest.setSign_no(signNo);
                            setlinfoRequest.setOpter("57");
                            setlinfoRequest.setOpter_type("1");
                            setlinfoRequest.setOpter_name("医保科");
                            setlinfoRequest.setPsn_no(hsSettlementInfoEntity.getPsn_no());
                            setlinfoRequest.setMdtrt_id(hsSettlementInfoEntity.getMdtrt_id());
                            setlinfoRequest.setSetl_id(hsSettlementInfoEntity.getSetl_id());
                            // hi_no carries the same person number as psn_no.
                            setlinfoRequest.setHi_no(hsSettlementInfoEntity.getPsn_no());
                            setlinfoRequest.setMedcasno(patientEntity.getMedicalRecordNo());
                            setlinfoRequest.setDcla_time(DateUtils.getCurrentDateToString());
                            setlinfoRequest.setNtly("CHN");
                            setlinfoRequest.setPrfs("90");
                            setlinfoRequest.setCurr_addr(patientEntity.getAddress());
                            setlinfoRequest.setEmp_name(""); // 现在没有人员维护的信息
                            setlinfoRequest.setEmp_addr(""); // 现在没有人员维护的信息
                            setlinfoRequest.setEmp_tel(""); // 现在没有人员维护的信息
                            setlinfoRequest.setPoscode(""); // 现在没有人员维护的信息
                            setlinfoRequest.setPatn_rlts("01");
                            setlinfoRequest.setConer_name(patientEntity.getName()); // 联系人姓名
                            // Blank address and phone are replaced by fixed fallback values so the
                            // contact fields are never sent blank.
                            setlinfoRequest.setConer_addr(StrUtil.isBlank(patientEntity.getAddress()) ? "江西" : patientEntity.getAddress()); // 联系人地址
                            setlinfoRequest.setConer_tel(StrUtil.isBlank(patientEntity.getPhone()) ? "4000000000" : patientEntity.getPhone()); // 联系电话
                            setlinfoRequest.setNwb_adm_type("");
                            setlinfoRequest.setMul_nwb_bir_wt("");
                            setlinfoRequest.setMul_nwb_adm_wt("");

                            setlinfoRequest.setOpsp_diag_caty("");
                            // Without an admission the settlement record's create time is used;
                            // with one, the visit time is used, falling back to the admission's
                            // create time when the visit time is null.
                            if (admission == null) {
                                setlinfoRequest.setOpsp_mdtrt_date(DateUtils.dateToFullString(hsSettlementInfoEntity.getCreate_time()));
                            } else {
                                setlinfoRequest.setOpsp_mdtrt_date(DateUtils.dateToFullString(Objects.isNull(admission.getVisitTime()) ? admission.getCreateTime() : admission.getVisitTime())); // 门诊就诊时间
                            }
                            setlinfoRequest.setAdm_way("2"); // 门诊
                            setlinfoRequest.setTrt_type("");
                            setlinfoRequest.setAdm_time("");
                            setlinfoRequest.setRefldept_dept("");
                            setlinfoRequest.setDscg_caty("");
                            // Diagnoses are selected by tenant and outpatient number with no
                            // ordering, so "first" is whichever row the database returns first.
                            QueryWrapper<OutMedicalRecordDiagnosis> outDiagnosis = new QueryWrapper<>();
                            outDiagnosis.eq("tenant_id", tenantId);
                            outDiagnosis.eq("outpatient_no", outpatientNo);
                            List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisMapper.selectList(outDiagnosis);
                            // 取第一条诊断，诊断类型为1时填中医诊断，否则填西医诊断
                            if (!Objects.isNull(outMedicalRecordDiagnoses) && !outMedicalRecordDiagnoses.isEmpty()) {
                                OutMedicalRecordDiagnosis outMedicalRecordDiagnosis = outMedicalRecordDiagnoses.get(0);
                                // A null diagnostic type goes to the western-medicine branch, just
                                // like any value other than 1.
                                if (outMedicalRecordDiagnosis.getDiagnosticType() != null && 1 == outMedicalRecordDiagnosis.getDiagnosticType()) {
                                    // 中医
                                    setlinfoRequest.setOtp_tcm_dise(outMedicalRecordDiagnosis.getDiagnosis());
                                    setlinfoRequest.setTcm_dise_code(outMedicalRecordDiagnosis.getIcdCode());
                                } else {
                                    // 西医
                                    setlinfoRequest.setOtp_wm_dise(outMedicalRecordDiagnosis.getDiagnosis());
                                    setlinfoRequest.setWm_dise_code(outMedicalRecordDiagnosis.getIcdCode());
                                }
                            }
                            setlinfoRequest.setVent_used_dura("");
                            setlinfoRequest.setPwcry_bfadm_coma_dura("");
                            setlinfoRequest.setPwcry_afadm_coma_dura("");

                            setlinfoRequest.setDscg_way("");
                            setlinfoRequest.setAcp_medins_name("");
                            setlinfoRequest.setAcp_optins_code("");
                            // This empty bill_code is overwritten once the invoice value is known.
                            setlinfoRequest.setBill_code("");
                            // 发票代码
                            QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
                            OutOrder outOrder = null;
                            if (admission != null) {
                                queryWrapper.eq("order_no", admission.getOrderNo());
                                // MyBatis-Plus selectOne throws when more than one order shares
                                // the order number; that exception is handled by the per-record
                                // catch.
                                outOrder = outOrderMapper.selectOne(queryWrapper);
                            }
                            if (outOrder == null) {
                                // An empty order gives the invoice lookup an object to read, so a
                                // missing admission or order falls through to the outpatient
                                // number.
                                outOrder = new OutOrder();
                            }
                            // Bill number, bill code and business serial all get the same value:
                            // the order's invoice number, or the outpatient number when that is
                            // null.
                            String billInfo = Objects.isNull(outOrder.getInvoiceNo()) ? outpatientNo : outOrder.getInvoiceNo();
                            setlinfoRequest.setBill_no(billInfo);
                            setlinfoRequest.setBill_code(billInfo);
                            setlinfoRequest.setBiz_sn(billInfo);
                            setlinfoRequest.setDays_rinp_pup_31("");
                            setlinfoRequest.setDays_rinp_flag_31("");
                            // 主诊医师代码，取医生的医保编码
                            SysDoctorDto sysDoctorDto = new SysDoctorDto();
                            ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = null;
                            // The doctor lookup needs the admission's doctor id; without an
                            // admission, or when the call does not succeed, chfpdr_code is left
                            // unset.
                            if (admission != null) {
                                sysDoctorDto.setId(admission.getDoctorId());
                                sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
                            }
                            if (!Objects.isNull(sysDoctorIdVoResponseData) && sysDoctorIdVoResponseData.isSuccess()) {
                                SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
                                setlinfoRequest.setChfpdr_code(sysDoctorIdVo.getHsCode());
                            }
                            // Begin and end dates both come from setl_time, so the settlement
                            // period is a single day.
                            setlinfoRequest.setSetl_begn_date(DateUtils.stringToSimpleDate(hsSettlementInfoEntity.getSetl_time()));
                            setlinfoRequest.setSetl_end_date(DateUtils.stringToSimpleDate(hsSettlementInfoEntity.getSetl_time()));
                            setlinfoRequest.setMedins_fill_dept("医保科");
                            setlinfoRequest.setMedins_fill_psn("医保经办人员");
                            setlinfoRequest.setResp_nurs_code("");
                            setlinfoRequest.setStas_type("1");
                            setlinfoRequest.setHi_paymtd("1");
                            setlinfoRequest.setTenantId(tenantId);
                            // 4101A上传清单
                            log.info("4101A上传清单结算id：{} ，入参：{}", hsSettlementInfoEntity.getSetl_id(), JSON.toJSONString(setlinfoRequest));
                            ResponseData<?> responseData = hsServiceFeign.settlementDetailUpload(setlinfoRequest);
                            log.info("4101A上传清单结算id：{} ，回参：{}", hsSettlementInfoEntity.getSetl_id(), JSON.toJSONString(responseData));
                            // The whole upload response, serialized as JSON, is stored as
                            // setl_list_id; upload_status is "1" on success and "2" otherwise.
                            updateParam.setId(hsSettlementInfoEntity.getId());
                            updateParam.setSetl_list_id(JSONObject.toJSONString(responseData));
                            updateParam.setUpload_status(responseData.isSuccess() ? "1" : "2");
                            outHsSettlementInfoMapper.updateById(updateParam);
                            res.put("setlId",hsSettlementInfoEntity.getSetl_id());
                            // On failure the message shown to the caller is the insurance
                            // service's own message.
                            res.put("message",responseData.isSuccess() ? "上传成功" : responseData.getMsg());
                            res.put("statusCode",responseData.isSuccess() ? "1" : "2");
                        } else {
                            // A list already exists on the insurance side, so no upload is sent;
                            // the record is marked "1" and its setl_list_id is taken from
                            // setl_list_sn in the query output.
                            updateParam.setId(hsSettlementInfoEntity.getId());
                            updateParam.setUpload_status("1");
                            updateParam.setSetl_list_id(setlinfo.getString("setl_list_sn"));
                            outHsSettlementInfoMapper.updateById(updateParam);
                            res.put("setlId",hsSettlementInfoEntity.getSetl_id());
                            res.put("message","上传成功");
                            res.put("statusCode","1");
                        }
                    }
                }
                // Reached with an empty map when the query response is null or not successful; the
                // entry reports statusCode "2" with the query's message, or a fixed text when
                // there was no response.
                if (res.isEmpty()) {
                    res.put("setlId", hsSettlementInfoEntity.getSetl_id());
                    res.put("message", Objects.isNull(queryResData) ? "结算清单查询失败" : queryResData.getMsg());
                    res.put("statusCode", "2");
                }
                uploadResponse.add(res);
            } catch (Exception e) {
                // statusCode "0" separates exceptions from insurance-side failures ("2"), and the
                // message puts the settlement id in front of the exception message.
                Map<String, String> errorResult = new HashMap<>();
                errorResult.put("setlId", hsSettlementInfoEntity.getSetl_id());
                errorResult.put("statusCode", "0");
                errorResult.put("message", "结算ID：" + hsSettlementInfoEntity.getSetl_id() + " 上传失败：" + e.getMessage());
                // 记录错误日志
                log.error("结算ID：{} 上传失败，错误信息：{}", hsSettlementInfoEntity.getSetl_id(), e.getMessage(),e);
                uploadResponse.add(errorResult);
            }
        });

        // The marker is removed once every loaded record has a result; the response is a success
        // even when some records failed, so callers must check statusCode in each entry.
        redisUtil.del(param.getSetlIds().get(0));
        // 返回包含所有上传结果的响应
        return ResponseData.success(uploadResponse);
    }
}
