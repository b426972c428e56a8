package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.SysMaterialInventoryOutPrescriptionSaveDto;
import com.eltavel.outpatient.api.dto.SysMaterialInventoryOutSaveDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.prescription.QueryOutMedicationListDto;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.model.OutItemMaterialRelationEntity;
import com.eltavel.outpatient.api.model.SysMaterialInventoryOutEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.util.BeanUtil;
import com.eltavel.outpatient.api.util.HttpKit;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmResVo;
import com.eltavel.outpatient.api.vo.prescription.QueryMedicationVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutMedicationListVo;
import com.eltavel.outpatient.api.vo.prescription.QueryOutpatientDispensedVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.data.repository.OutItemMaterialRelationMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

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
import org.springframework.stereotype.Service;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);

    private final RocketMQProducer rocketMQProducer;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private OutItemMaterialRelationMapper outItemMaterialRelationMapper;

    @Value("${remote.onlinePresUrl}")
    private String onlinePresUrl;

    /**
     * 处方归档
     */
    @Override
    public Integer prescriptionArchiving(OutpatientInfomationDto parameter) {
        QueryWrapper<OutPrescription> query = new QueryWrapper<>();
        query.eq("tenant_id",parameter.getTenantId());
        query.eq("outpatient_no",parameter.getOutpatientNo());
        query.eq("prescription_status", PrescriptionStatusEnum.STATUS_NORMAL.getValue());
        List<OutPrescription> prescriptionList = outPrescriptionMapper.selectList(query);

        OutPrescription outPrescription = new OutPrescription();
        outPrescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_FILE.getValue());
        outPrescription.setUpdateId(parameter.getOperatorId());
        int updateSize = outPrescriptionMapper.update(outPrescription,query);

        try{
            if(updateSize > 0){
                List<PatientEntity> list = new ArrayList<>();
                PatientEntity patient = new PatientEntity();
                OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getId, outPrescription.getId()));
                outPrescription1.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_FILE.getValue());
                outPrescription1.setUpdateId(parameter.getOperatorId());
                patient.setId(outPrescription1.getPatientId());
                List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
                WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
                BeanUtils.copyProperties(outPrescription1,prescriptionsVo);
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

                if(insurancePrescriptionType != null){
                    switch (insurancePrescriptionType){
                        case 1:
                            prescriptionsVo.setInsurancePrescriptionTypeName("普通处方"); //医保处方类型(1普通处方2门诊慢特病处方)
                            break;
                        case 2:
                            prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方"); //医保处方类型(1普通处方2门诊慢特病处方)
                            break;
                    }
                }

                if(isInsurancePrescription != null){
                    switch (isInsurancePrescription){
                        case 1:
                            prescriptionsVo.setIsInsurancePrescriptionName("否"); //是否为医保处方(1否2是)
                            break;
                        case 2:
                            prescriptionsVo.setIsInsurancePrescriptionName("是"); //是否为医保处方(1否2是)
                            break;
                    }
                }

                if(isDecoction != null){
                    switch (isDecoction){
                        case 1:
                            prescriptionsVo.setIsDecoctionName("否"); //是否煎煮(1否2是)
                            break;
                        case 2:
                            prescriptionsVo.setIsDecoctionName("是"); //是否煎煮(1否2是)
                            break;
                    }
                }

                if(pharmacy != null){
                    switch (pharmacy){
                        case 1:
                            prescriptionsVo.setPharmacyName("院内"); //取药药房(1.院内 2.院外)
                            break;
                        case 2:
                            prescriptionsVo.setPharmacyName("院外"); //取药药房(1.院内 2.院外)
                            break;
                    }
                }

                if(prescriptionAuditStatus != null){
                    switch (prescriptionAuditStatus){
                        case 1:
                            prescriptionsVo.setPrescriptionAuditStatusName("通过"); // 1通过  2不通过
                            break;
                        case 2:
                            prescriptionsVo.setPrescriptionAuditStatusName("不通过"); //1通过  2不通过
                            break;
                    }
                }

                if(StringUtil.isNotBlank(source)){
                    switch (source){
                        case "1":
                            prescriptionsVo.setSourceName("线下"); //处方来源(1线下 2线上)
                            break;
                        case "2":
                            prescriptionsVo.setSourceName("线上"); //处方来源(1线下 2线上)
                            break;
                    }
                }

                prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));

                if(rationalMedicationStatus != null){
                    switch (rationalMedicationStatus){
                        case 1:
                            prescriptionsVo.setRationalMedicationStatusName("合理"); // 1合理,   2不合理
                            break;
                        case 2:
                            prescriptionsVo.setRationalMedicationStatusName("不合理"); //1合理,   2不合理
                            break;
                    }
                }
                voList.add(prescriptionsVo);
                patient.setPrescriptionsList(voList);
                list.add(patient);
                String msg = JSONObject.toJSONString(list);
                String uuid = UUIDUtils.getRandom(15, true);
                rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-prescriptionDetailTopic", "TAG5", msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + sendResult);

                    }
                    @Override
                    public void onException(Throwable throwable) {
                        logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + throwable);
                    }
                }, 5*1000L, 1, uuid);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        for(OutPrescription prescription : prescriptionList) {
            insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_ARCHIVING, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());
        }
        return updateSize;
    }

    @Override
    public ResponseData<PageResult<QueryOutMedicationListVo>> queryOutMedicationList(QueryOutMedicationListDto parameter) {
        if (parameter.getCurrent() == null || parameter.getSize() == null) {
            return ResponseData.error("页码不能为空");
        }
        if (!StringUtil.isEmpty(parameter.getStarTime()) && !StringUtil.isEmpty(parameter.getEndTime())) {
            parameter.setStarTime(parameter.getStarTime() + " 00:00:00");
            parameter.setEndTime(parameter.getEndTime() + " 23:59:59");
        }
        PageHelper.startPage(parameter.getCurrent(), parameter.getSize());
        List<QueryOutMedicationListVo> queryOutMedicationList = outPrescriptionMapper.queryOutMedicationList(parameter);
        PageInfo<QueryOutMedicationListVo> pageInfo = new PageInfo<>(queryOutMedicationList);
        PageResult<QueryOutMedicationListVo> pageResult = new PageResult<>(parameter.getCurrent(), parameter.getSize());
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());
        pageResult.setRecords(queryOutMedicationList);
        pageResult.setCurrent(parameter.getCurrent());
        pageResult.setSize(parameter.getSize());
        return ResponseData.success(pageResult);
    }

    @Override
    public ResponseData<QueryOutpatientDispensedVo>  queryOutpatientDispensed(QueryOutMedicationListDto parameter) {
        if(!StringUtil.isEmpty(parameter.getStarTime()) && !StringUtil.isEmpty(parameter.getEndTime())){
            parameter.setStarTime(parameter.getStarTime() + " 00:00:00");
            parameter.setEndTime(parameter.getEndTime() + " 23:59:59");
        }
        parameter.setDeliveryStatus(null);
        QueryOutpatientDispensedVo queryOutpatientDispensed = outPrescriptionMapper.queryOutpatientDispensed(parameter);
        if(queryOutpatientDispensed == null){
            queryOutpatientDispensed = new QueryOutpatientDispensedVo();
            queryOutpatientDispensed.setMedicationIssued(0);
            queryOutpatientDispensed.setPendingMedication(0);
            queryOutpatientDispensed.setPendingPayment(0);
        }
        return ResponseData.success(queryOutpatientDispensed);
    }

    @Override
    public ResponseData<List<QueryMedicationVo>> queryMedicationDetails(OutpatientInfomationDto parameter) {

        List<QueryMedicationVo> queryPrescriptionsVos=outPrescriptionMapper.queryMedicationDetails(parameter);

        queryPrescriptionsVos.forEach(prescriptionsVos->{
            prescriptionsVos.setMedicationTabooList(JSON.parseArray(prescriptionsVos.getMedicationTaboo(),String.class));
            prescriptionsVos.setMedicationTabooCodeList(JSON.parseArray(prescriptionsVos.getMedicationTabooCode(), String.class));
            prescriptionsVos.setMedicationTaboo(null);
            prescriptionsVos.setMedicationTabooCode(null);
            prescriptionsVos.setRecipeType("1");
            if("2".equals(prescriptionsVos.getSource())){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mainId", prescriptionsVos.getMainId());
                    jsonObject.put("type", "system");
                    String result = HttpKit.jsonPost(onlinePresUrl, jsonObject.toJSONString());
                    JSONObject resultJson = JSONObject.parseObject(result, JSONObject.class);
                    JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(resultJson.get("data")), JSONObject.class);
                    prescriptionsVos.setRecipeType(String.valueOf(dataJson.get("orderType")));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
        return ResponseData.success(queryPrescriptionsVos);
    }

    /**
     * 调用物资出库保存接口，成功后记录门诊号与出库单的关联
     * @return {@link ResponseData}
     */
    public ResponseData exportRevenue(OutTreatmentDfmResVo dto){
        SysMaterialInventoryOutSaveDto sysMaterialInventoryOutSaveDto = new SysMaterialInventoryOutSaveDto();
        sysMaterialInventoryOutSaveDto.setOutboundWarehouse("3");
        sysMaterialInventoryOutSaveDto.setDepartmentId("6");
        sysMaterialInventoryOutSaveDto.setOutboundTime(new Date());
        sysMaterialInventoryOutSaveDto.setOutboundMethod("1");
        List<SysMaterialInventoryOutPrescriptionSaveDto> list = BeanUtil.copyList(dto.getList(), SysMaterialInventoryOutPrescriptionSaveDto.class);
        sysMaterialInventoryOutSaveDto.setPrescripList(list);
        sysMaterialInventoryOutSaveDto.setOutpatientNo(dto.getOutpatientNo());
        ResponseData responseData = sysServiceFeign.sysMaterialInventoryOutSave(sysMaterialInventoryOutSaveDto);
        if("200".equals(responseData.getCode())){
            String jsonString = JSONObject.toJSONString(responseData.getData());
            SysMaterialInventoryOutEntity data = JSONObject.parseObject(jsonString, SysMaterialInventoryOutEntity.class);
            OutItemMaterialRelationEntity outItemMaterialRelationEntity = new OutItemMaterialRelationEntity();
            outItemMaterialRelationEntity.setOutpatientNo(dto.getOutpatientNo());
            outItemMaterialRelationEntity.setInventoryId(data.getId());
            outItemMaterialRelationMapper.insert(outItemMaterialRelationEntity);
        }
        return responseData;
    }

}
