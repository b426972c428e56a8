package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.RationalDrugUseEnum;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutTisaneUpdatePrescription;
import com.eltavel.outpatient.api.model.prescription.tisane.TisaneDrugEntity;
import com.eltavel.outpatient.api.model.prescription.tisane.TisaneEntity;
import com.eltavel.outpatient.api.model.prescription.tisane.TisanePrescriptionEntity;
import com.eltavel.outpatient.api.util.BeanUtil;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class OutPrescriptionServiceImpl  implements OutPrescriptionService {
    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    private final RocketMQProducer rocketMQProducer;
    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;

    @Value("${dh.push.prescription}")
    private String pushUrl;
    @Autowired
    private CommonRequest commonRequest;


    private static Logger log = LoggerFactory. getLogger(OutPrescriptionServiceImpl.class);
    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public void queryPrescriptionTisaneReview(OutTisaneUpdatePrescription parameter) {
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                .eq(OutPrescription::getTenantId,parameter.getTenantId()));
        ExceptionUtils.createException(log,null == outPrescription,"500","处方未找到");
        if (!PrescriptionClassifyTypeEnum.THIRD.getPharmacyCode().equals(outPrescription.getPrescriptionClassifyType())){
            ExceptionUtils.createException(log,true,"500","当前处方并非推送处方，不能进行更行操作");
        }
        OutPrescription entity = (OutPrescription)BeanUtil.copy(parameter,OutPrescription.class);
        entity.setReviewerId(commonRequest.getUserId());
        entity.setReviewerName(commonRequest.getUserName());
        entity.setReviewerTime(new Date());
        int updateCount =
                outPrescriptionMapper.update( entity,Wrappers.<OutPrescription>lambdaUpdate()
                        .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                        .eq(OutPrescription::getTenantId, parameter.getTenantId()));
        if (updateCount>0){
            try {
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patient = new PatientEntity();
                OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                        .eq(OutPrescription::getId, entity.getId()));
                patient.setId(outPrescription1.getPatientId());
                List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
                WesternMedicinePrescriptionsVo prescriptionsVo = new  WesternMedicinePrescriptionsVo();
                BeanUtils.copyProperties(outPrescription1, prescriptionsVo);
                String source = prescriptionsVo.getSource();
                Integer prescriptionStatus = prescriptionsVo.getPrescriptionStatus();
                Integer rationalMedicationStatus = prescriptionsVo.getRationalMedicationStatus();
                Integer prescriptionAuditStatus = prescriptionsVo.getPrescriptionAuditStatus();
                Integer pharmacy = prescriptionsVo.getPharmacy();
                Integer isDecoction = prescriptionsVo.getIsDecoction();
                Integer isInsurancePrescription = prescriptionsVo.getIsInsurancePrescription();
                Integer insurancePrescriptionType = prescriptionsVo.getInsurancePrescriptionType();
                Integer prescriptionType = prescriptionsVo.getPrescriptionType();
                Integer prescriptionClassifyType = prescriptionsVo.getPrescriptionClassifyType();
                prescriptionsVo.setPrescriptionClassifyTypeName(PrescriptionClassifyTypeEnum.getValueEnum(prescriptionClassifyType));
                prescriptionsVo.setPrescriptionTypeName(PrescriptionTypeEnum.getValueEnum(prescriptionType));
                if (insurancePrescriptionType != null) {
                    switch (insurancePrescriptionType) {
                        case 1:
                            prescriptionsVo.setInsurancePrescriptionTypeName("普通处方");
                            break;
                        case 2:
                            prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方");
                            break;
                    }
                }
                if (isInsurancePrescription != null) {
                    switch (isInsurancePrescription) {
                        case 1:
                            prescriptionsVo.setIsInsurancePrescriptionName("否");
                            break;
                        case 2:
                            prescriptionsVo.setIsInsurancePrescriptionName("是");
                            break;
                    }
                }
                if (isDecoction != null) {
                    switch (isDecoction) {
                        case 1:
                            prescriptionsVo.setIsDecoctionName("否");
                            break;
                        case 2:
                            prescriptionsVo.setIsDecoctionName("是");
                            break;
                    }
                }
                if (pharmacy!= null) {
                    switch (pharmacy) {
                        case 1:
                            prescriptionsVo.setPharmacyName("院内");
                            break;
                        case 2:
                            prescriptionsVo.setPharmacyName("院外");
                            break;
                    }
                }
                if (prescriptionAuditStatus != null) {
                    switch (prescriptionAuditStatus) {
                        case 1:
                            prescriptionsVo.setPrescriptionAuditStatusName("通过");
                            break;
                        case 2:
                            prescriptionsVo.setPrescriptionAuditStatusName("不通过");
                            break;
                    }
                }
                if (StringUtil.isNotBlank(source)) {
                    switch (source) {
                        case "1":
                            prescriptionsVo.setSourceName("线下");
                            break;
                        case "2":
                            prescriptionsVo.setSourceName("线上");
                            break;
                    }
                }

                prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));
                if (rationalMedicationStatus != null) {
                    switch (rationalMedicationStatus) {
                        case 1:
                            prescriptionsVo.setRationalMedicationStatusName("合理");
                            break;
                        case 2:
                            prescriptionsVo.setRationalMedicationStatusName("不合理");
                            break;
                    }
                }

                voList.add(prescriptionsVo);
                patient.setPrescriptionsList(voList);
                list.add(patient);
                String msg = JSONObject.toJSONString(list);
                // 关联id
                String uuid = UUIDUtils.getRandom(15, true);
                rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-prescriptionDetailTopic","TAG5", msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + sendResult);
                    }
                    @Override
                    public void onException(Throwable throwable) {
                        logger.info("rocketMQ[发送【门诊处方】异步消息]失败 \n" + throwable);
                    }
                }, 5000L, 1, uuid);
            } catch (Exception e) {
                e.printStackTrace();
            } }
        ExceptionUtils.createException(log,updateCount,"500","处方审核失败");
    }

    @Transactional(rollbackFor = BusinessException.class)
    public void queryPrescriptionTisaneUpdate(OutTisaneUpdatePrescription parameter) {
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                .eq(OutPrescription::getTenantId,parameter.getTenantId()));
        ExceptionUtils.createException(log,null == outPrescription,"500","处方未找到");
        if (!PrescriptionClassifyTypeEnum.THIRD.getPharmacyCode().equals(outPrescription.getPrescriptionClassifyType())){
            ExceptionUtils.createException(log,true,"500","当前处方并非推送处方，不能进行更行操作");
        }
        OutPrescription entity = (OutPrescription)BeanUtil.copy(parameter,OutPrescription.class);
        int updateCount = outPrescriptionMapper.update(entity,
                Wrappers.<OutPrescription>lambdaUpdate()
                        .eq(OutPrescription::getPrescriptionNo, parameter.getPrescriptionNo())
                        .eq(OutPrescription::getTenantId, parameter.getTenantId()));
        ExceptionUtils.createException(log,updateCount,"500","处方审核失败");
    }
    @Override
    public ResponseData<RationDrugUseVo> checkPrescription(SavePrescriptionDto parameter) {
        try{
            log.debug("校验处方-->传入参数：{}", JSON.toJSONString(parameter));
            //查询门诊记录
            QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
            queryAdmissionEntity.eq("outpatient_no",parameter.getOutpatientNo());
            AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
            log.debug("保存处方-->查询门诊记录:{}",JSON.toJSONString(admissionEntity));
            if (ObjectUtils.isEmpty(admissionEntity)){
                return ResponseData.error("门诊记录查询失败");
            }
            Boolean inventoryFlag = Boolean.TRUE;//true 需要校验库存  false 不需要校验库存
            obtainingDrugInformation(parameter, inventoryFlag);
            //处理参数
            ResponseData<String> stringResponseData = buildPrescriptionParameter(parameter, admissionEntity);
            if (!ResponseData.ResponseEnum.SUCCESS.getCode().equals(stringResponseData.getCode())){
                log.info("合理用药接口参数组装失败:{}", stringResponseData);
                return ResponseData.error(stringResponseData.getCode(), stringResponseData.getMsg());
            }
            if (RationalDrugUseEnum.CHECK.getValue().equals(parameter.getTag())){
                ResponseData<RationDrugUseVo> responseResult = rationalDrugUse((String) stringResponseData.getData(), parameter.getTag());
                    if (!responseResult.isSuccess()){
                        return responseResult;
                    }
            }
            return ResponseData.success();
        }catch (Exception e){
            e.printStackTrace();
            log.error("校验处方接口异常:{}",e.getMessage());
            return ResponseData.error(e.getMessage());
        }
    }

    @Override
    public String pushPrescription(String preId,Integer tenantId) {
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getPrescriptionNo,preId).eq(OutPrescription::getTenantId,tenantId));
        ExceptionUtils.createException(log,null == outPrescription,"500","处方未找到");
        ExceptionUtils.createException(log,null ==outPrescription.getPrescriptionAuditStatus() ||
                1 !=outPrescription.getPrescriptionAuditStatus(),"500","审核未通过的处方不允许进行推送");
        ExceptionUtils.createException(log,"1".equals(outPrescription.getPushFlag()),"500","处方不能重复推送");
        TisaneEntity tisaneEntity= new TisaneEntity();
        List<TisanePrescriptionEntity> list= outPrescriptionMapper.selectPrescriptionByNo(preId,1);
        List<TisaneDrugEntity> drugList= outPrescriptionMapper.selectPrescriptionDrugByNo(preId,1);
        //获取hosKey
        String key=outPrescriptionMapper.getHospitalKey("tst_hospital_key",tenantId);
        for(TisanePrescriptionEntity n: list){
            n.setHospitalkey(key);
            for(TisaneDrugEntity m: drugList){
                m.setTienum(n.getDose());
                m.setDrugweight(String.valueOf(Integer.parseInt(n.getDose())*Float.valueOf(m.getDrugallnum())));
            }
        }
        tisaneEntity.setPrescription(list);
        tisaneEntity.setDrug(drugList);
        String response=send(pushUrl,JSON.toJSONString(tisaneEntity));
        response= response.substring(1,response.length()-1);
        JSONObject  jsonObject = JSON.parseObject(response);
        String code =jsonObject.get("dhy_error_code").toString();
        OutTisaneUpdatePrescription dto= new OutTisaneUpdatePrescription();
        dto.setPushResult(response);
        dto.setPrescriptionNo(preId);
        dto.setTenantId(tenantId);
        if("0".equals(code)){
            dto.setPushFlag("1");
            OutOrder outOrder = new OutOrder() ;
            outOrder.setStatus(1);
            outOrder.setDeliveryStatus(15);
            outOrderMapper.update(outOrder ,Wrappers.<OutOrder>lambdaUpdate().eq(OutOrder::getPrescriptionNo,preId).eq(OutOrder::getTenantId,tenantId));
        }else{
            dto.setPushFlag("2");
        }
        queryPrescriptionTisaneUpdate(dto);
        return response;
    }

    @Override
    @Transactional
    public ResponseData<String> deletePrescriptionsByMainId(OutPrescriptionDto parameter) {
        QueryWrapper<OutPrescription> mainQueryWrapper =new QueryWrapper<>();
        mainQueryWrapper.eq("main_id", parameter.getPrescriptionNo());
        List<OutPrescription> outPrescriptions = outPrescriptionMapper.selectList(mainQueryWrapper);
        for (OutPrescription outPrescription : outPrescriptions) {
            parameter.setPrescriptionNo(outPrescription.getPrescriptionNo());
            deletePrescriptionsByNo(parameter);
        }
        return ResponseData.success();
    }

    public String send(String url, String param) {
        RestTemplate restTemplate = new RestTemplate();
        //设置请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        //参数放进请求body中
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("jsondhy", param);

        //封装请求头及body
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(params, headers);
        String response=  restTemplate.postForObject(url, requestEntity,String.class);
        response=response.replace("\\", "");
        return response;
    }
}
