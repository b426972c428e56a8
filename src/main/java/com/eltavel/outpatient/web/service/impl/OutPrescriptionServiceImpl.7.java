package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.hsPrescriptionUpload.HsPrescriptionUploadDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionInfoVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.HsPrescriptionUploadService;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * (OutPrescription)表服务实现类
 */
@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    private final RocketMQProducer rocketMQProducer;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutPrescriptionDrugService outPrescriptionDrugService;
    @Autowired
    private HsPrescriptionUploadService hsPrescriptionUploadService;

    @Autowired
    private SysServiceFeign sysServiceFeign;
    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;
    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);



    /**
     * 根据处方单号查询
     *
     * @param parameter OutPrescriptionDto
     * @return QueryPrescriptionsVo
     */

    @Override
    public ResponseData<QueryPrescriptionsVo> queryPrescriptionsByNo(OutPrescriptionDto parameter) {
        QueryPrescriptionsVo prescriptionsVos = outPrescriptionMapper.queryPrescriptionsByNo(parameter);
        prescriptionsVos.setMedicationTabooList(JSON.parseArray(prescriptionsVos.getMedicationTaboo(), String.class));
        prescriptionsVos.setMedicationTabooCodeList(JSON.parseArray(prescriptionsVos.getMedicationTabooCode(), String.class));
        prescriptionsVos.setMedicationTaboo(null);
        prescriptionsVos.setMedicationTabooCode(null);
        LambdaQueryWrapper<OutOrder> outOrderQuery = Wrappers.lambdaQuery();
        outOrderQuery.eq(OutOrder::getTenantId, parameter.getTenantId());
        outOrderQuery.eq(OutOrder::getPrescriptionNo, parameter.getPrescriptionNo());
        outOrderQuery.eq(OutOrder::getStatus, OutpatientDataStatusEnum.NORMAL.getValue());
        outOrderQuery.eq(OutOrder::getPaymentStatus, PaymentStatusEnum.PAYMENT_PENDING.getValue());
        OutOrder outOrder = outOrderMapper.selectOne(outOrderQuery);
        if (outOrder != null) {
            prescriptionsVos.setOrderNo(outOrder.getOrderNo());
        }
        if (outOrder != null && outOrder.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_PENDING.getValue())) {
            Long issueTime = prescriptionsVos.getIssueTime().getTime();
            Long expirationTime = System.currentTimeMillis() - issueTime;
            Date date = new Date(172800000 - expirationTime);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String formattedTime = sdf.format(date);
            prescriptionsVos.setExpirationDate(formattedTime);
        }

        return ResponseData.success(prescriptionsVos);
    }

    /**
     * 根据处方编号查询处方信息
     *
     * @param prescriptionNo
     */
    @Override
    public ResponseData queryPrescriptionsByJSKFNo(String prescriptionNo) {
        PrescriptionInfoVo prescriptionInfoVo = outPrescriptionMapper.queryPrescriptionInfo(prescriptionNo);
        //查询处方药品信息
        QueryWrapper<OutPrescriptionDrug> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("prescription_no", prescriptionNo);
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryWrapper);
        prescriptionInfoVo.setDrugList(outPrescriptionDrugs);
        if (prescriptionInfoVo.getPrescribingDoctorId() != null) {
            SysDoctorDto sysDoctorDto = new SysDoctorDto();
            sysDoctorDto.setId(prescriptionInfoVo.getPrescribingDoctorId());
            ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
            if (Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()) {
                return ResponseData.error("查询开单医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
            }
            SysDoctorIdVo sysDoctorVo = sysDoctorIdVoResponseData.getData();
            prescriptionInfoVo.setPrescribingDoctorAvatar(sysDoctorVo.getAvatar());
            //查询字典表
            SysDictValueDTO dto = new SysDictValueDTO();
            dto.setType("sys_doctor_title");
            dto.setValue(sysDoctorVo.getDoctorTitle());
            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, "1");
            String label = pageResponseData.getData().getRecords().get(0).getLabel();
            prescriptionInfoVo.setPrescribingDoctorTitle(label);
        }
        return ResponseData.success(prescriptionInfoVo);
    }
    /**
     * 根据处方编号删除处方
     *
     * @param parameter OutPrescriptionDto
     * @return ResponseData
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    public ResponseData<String> deletePrescriptionsByNo(OutPrescriptionDto parameter) {
        QueryWrapper<OutPrescription> query = new QueryWrapper<>();
        query.eq("tenant_id", parameter.getTenantId());
        query.eq("prescription_no", parameter.getPrescriptionNo());
        query.eq("prescription_status", PrescriptionStatusEnum.STATUS_NORMAL.getValue()); // 数据状态
        OutPrescription prescription = outPrescriptionMapper.selectOne(query);
        if (prescription == null) {
            return ResponseData.error("查询不到处方！");
        }
        if (SourceEnum.ONLINE.getValue().equals(prescription.getSource()) && SourceEnum.OFFLINE.getValue().equals(parameter.getOperatorSource())) {
            throw new RunDisplayException("抱歉，线上处方暂时无法在线下删除！");
        }
        QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
        queryAdmissionEntity.eq("outpatient_no", prescription.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
        log.debug("删除处方-->查询门诊记录:{}",  JSON.toJSONString(admissionEntity));
        if(ObjectUtils.isEmpty(admissionEntity)){
            throw new RunDisplayException("门诊记录查询失败");
        }
        OutOrder checkOrder = new OutOrder();
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescription.getPrescriptionClassifyType())) {
            QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("prescription_no", prescription.getPrescriptionNo());
            OutOrder order =  outOrderMapper.selectOne(queryWrapper);
            checkOrder = order;
            if (order == null){
                return ResponseData.error("找不到订单!");
            }

            if (!order.getPaymentStatus().equals(PaymentStatusEnum.PAYMENT_PENDING.getValue())){
                return ResponseData.error("当前状态不能编辑处方");
            }
            order.setStatus(OutpatientDataStatusEnum.STATUS_VOID.getValue());
            outOrderMapper.updateById(order);
        }
        OutPrescription outPrescription = new OutPrescription();
        outPrescription.setId(prescription.getId());
        outPrescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_DELETE.getValue());
        outPrescription.setUpdateId(parameter.getOperatorId());
        int size = outPrescriptionMapper.updateById(outPrescription);
        if ((size > 0) && "2024122210263130864".equals(prescription.getWarehouse())) {
			HsPrescriptionUploadDto hsPrescriptionUploadDto = new HsPrescriptionUploadDto();
			hsPrescriptionUploadDto.setHiRxno(prescription.getPrescriptionNo());
			hsPrescriptionUploadDto.setTenantId(prescription.getTenantId());
			hsPrescriptionUploadService.rxUndo(hsPrescriptionUploadDto);
		}

        try {
            List<PatientEntity> list = new ArrayList<>();
            PatientEntity patient = new PatientEntity();

            //查询处方信息并设置删除状态
            OutPrescription outPrescription1 = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery()
                    .eq(OutPrescription::getId, prescription.getId()));
            outPrescription1.setId(prescription.getId());
            outPrescription1.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_DELETE.getValue());
            outPrescription1.setUpdateId(parameter.getOperatorId());
            patient.setId(outPrescription1.getPatientId());

            List<WesternMedicinePrescriptionsVo> voList = new ArrayList<>();
            WesternMedicinePrescriptionsVo prescriptionsVo = new WesternMedicinePrescriptionsVo();
            BeanUtils.copyProperties(outPrescription1,prescriptionsVo);
           //获取处方状态，数据来源
            String source = prescriptionsVo.getSource();
            Integer prescriptionStatus = prescriptionsVo.getPrescriptionStatus();
            //合理用药状态
            Integer rationalMedicationStatus = prescriptionsVo.getRationalMedicationStatus();
            //处方审核结果
            Integer prescriptionAuditStatus = prescriptionsVo.getPrescriptionAuditStatus();
            //是否院内
            Integer pharmacy = prescriptionsVo.getPharmacy();
            //是否代煎
            Integer isDecoction = prescriptionsVo.getIsDecoction();
            Integer isInsurancePrescription = prescriptionsVo.getIsInsurancePrescription();
            Integer insurancePrescriptionType = prescriptionsVo.getInsurancePrescriptionType();
            Integer prescriptionType = prescriptionsVo.getPrescriptionType();
            Integer prescriptionClassifyType = prescriptionsVo.getPrescriptionClassifyType();

            prescriptionsVo.setPrescriptionClassifyTypeName(PrescriptionClassifyTypeEnum.getValueEnum(prescriptionClassifyType));
            prescriptionsVo.setPrescriptionTypeName(PrescriptionTypeEnum.getValueEnum(prescriptionType));
              if (insurancePrescriptionType!=null) {
                  switch (insurancePrescriptionType) {
                      case 1:
                          prescriptionsVo.setInsurancePrescriptionTypeName("普通处方");
                          break;
                      case 2:
                          prescriptionsVo.setInsurancePrescriptionTypeName("门诊慢特病处方");
                          break;
                  }
              }
            if (isInsurancePrescription!=null) {
                switch (isInsurancePrescription) {
                    case 1:
                        prescriptionsVo.setIsInsurancePrescriptionName("否");
                        break;
                    case 2:
                        prescriptionsVo.setIsInsurancePrescriptionName("是");
                        break;
                }
            }
            if (isDecoction!=null) {
                switch (isDecoction) {
                    case 1:
                        prescriptionsVo.setIsDecoctionName("否");
                        break;
                    case 2:
                       prescriptionsVo.setIsDecoctionName("是");
                        break;

                }
            }
            if (pharmacy!=null) {
                switch (pharmacy) {
                    case 1:
                        prescriptionsVo.setPharmacyName("院内");
                        break;
                    case 2:
                        prescriptionsVo.setPharmacyName("院外");
                        break;
                }
            }
            if (prescriptionAuditStatus!=null){
                switch (prescriptionAuditStatus){
                    case 1:
                        prescriptionsVo.setPrescriptionAuditStatusName("通过");
                        break;
                    case 2:
                        prescriptionsVo.setPrescriptionAuditStatusName("不通过");
                        break;
                }
            }
            if (StringUtil.isNotBlank(source)){
                switch (source){
                    case "1":
                        prescriptionsVo.setSourceName("线下");
                        break;
                    case "2":
                        prescriptionsVo.setSourceName("线上");
                        break;
                }
            }
            prescriptionsVo.setPrescriptionStatusName(PrescriptionStatusEnum.getValueEnum(prescriptionStatus));

            if (rationalMedicationStatus!=null){
                switch(rationalMedicationStatus){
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
            final String uuid = UUIDUtils.getRandom(15, true);

            rocketMQProducer.asyncSendCallbackTimeoutLevel("rocketMQ-out-prescriptionDetailTopic",
                    "TAG5", msg, new SendCallback() {
                        @Override
                        public void onSuccess(SendResult sendResult) {
                            logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + sendResult);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            logger.info("rocketMQ[发送【门诊处方】异步消息]成功 \n" + throwable);
                        }
                    }, 5000L, 1, uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        log.debug("删除处方:{}删除数量{}", parameter.getPrescriptionNo(), size);
        parameter.setPrescriptionNo(prescription.getPrescriptionNo());
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.queryPrescriptionDrugsByPresNo(prescription.getTenantId(),parameter.getPrescriptionNo());
        if (CollectionUtils.isEmpty(outPrescriptionDrugs)) {
            return ResponseData.error("未查询到处方药品信息");
        }


        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(prescription.getPrescriptionClassifyType())) {
            outPrescriptionDrugService.returnOfDrugInventoryQuantity(parameter.getPrescriptionNo(),outPrescriptionDrugs.get(0).getPharmacyId(), parameter.getTenantId());
            log.debug("删除处方-->回退药品库存结束");
        }
        insertOutPrescriptionRecord(prescription.getPrescriptionNo(), OutPrescriptionRecordEnum.PRESCRIPTION_DELETION, parameter.getTenantId(), parameter.getOperatorName(), parameter.getOperatorId());

        // 作废合理用药处方
        log.info("====合理用药处方作废====param1:{},param2:{},param3:{}", JSON.toJSONString(prescription), JSON.toJSONString(outPrescriptionDrugs), JSON.toJSONString(admissionEntity));
        deleteRationDrugUse(prescription, outPrescriptionDrugs, admissionEntity);

        return ResponseData.success("删除完成!");
    }
}
