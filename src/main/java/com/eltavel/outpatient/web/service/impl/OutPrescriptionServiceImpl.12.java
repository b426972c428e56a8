package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionRecordDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.DrugPropertiesEnum;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDrugPharmacySimpleVo;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.service.OutPrescriptionRecordService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    @Autowired
    private OutPrescriptionRecordService outPrescriptionRecordService;
    @Autowired
    private SysServiceFeign sysServiceFeign;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

    //新增处方记录日志
    @Async
    public void insertOutPrescriptionRecord(String prescriptionNo, OutPrescriptionRecordEnum outPrescriptionRecordEnum, Integer tenantId, String operator, Integer operatorId) {

        OutPrescriptionRecordDto outPrescriptionRecordDto = new OutPrescriptionRecordDto();
        outPrescriptionRecordDto.setOperationRemark(outPrescriptionRecordEnum.getOperationDescription());
        outPrescriptionRecordDto.setInspect(operator);
        outPrescriptionRecordDto.setInspectId(operatorId);
        outPrescriptionRecordDto.setOperationCode(outPrescriptionRecordEnum.getValue());
        outPrescriptionRecordDto.setTenantId(tenantId);
        outPrescriptionRecordDto.setPrescriptionNo(prescriptionNo);
        outPrescriptionRecordDto.setOperator(operator);
        outPrescriptionRecordDto.setOperatorId(operatorId);
        //操作描述
        outPrescriptionRecordDto.setOperationDescription(outPrescriptionRecordEnum.getDesc());
        // 操作结果
        outPrescriptionRecordDto.setOperationResult(outPrescriptionRecordEnum.getOperationDescription());
        outPrescriptionRecordService.insertOutPrescriptionRecord(outPrescriptionRecordDto);

    }

    /**
     * 获取药品信息
     *
     * @param parameter         请求参数
     * @param inventoryFlag     是否校验库存
     */
    private void obtainingDrugInformation(SavePrescriptionDto parameter,Boolean inventoryFlag) {
        ResponseData responseData = new ResponseData();
        String isVirtual = parameter.getIsVirtual();
        List<String> ids = parameter.getDrugList().stream().map(SavePrescriptionDrugsDto::getDrugNo).distinct().collect(Collectors.toList());
        //按处方分类类型查询药品信息
        if (PrescriptionClassifyTypeEnum.NORMAL.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.PUSH.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.THIRD.getValue().equals(parameter.getPrescriptionClassifyType()) ||
                PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())
        ) {
            SysEasyEntity entity = new SysEasyEntity();
            entity.setIds(ids.toArray(new String[ids.size()]));
            entity.setWarehouse(parameter.getDrugList().get(0).getPharmacyId());
            if (null != isVirtual && isVirtual.equals("Y") || PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())) {
                responseData = sysServiceFeign.sysDrugSearchByIds(ids, String.valueOf(parameter.getTenantId()));
            } else {
                responseData = sysServiceFeign.sysDrugPharmacyOutSearchByIds(entity, String.valueOf(parameter.getTenantId()));
            }
            if (null == responseData || !responseData.isSuccess()) {
                log.error("查询返回异常，查询:{},返回:{}", ids, JSON.toJSONString(responseData));
                throw new RunDisplayException("药品服务信息查询异常！");
            }
        }
        if (PrescriptionClassifyTypeEnum.ONESELF.getValue().equals(parameter.getPrescriptionClassifyType())) {
            responseData = sysServiceFeign.sysDrugDrugIds(ids, String.valueOf(parameter.getTenantId()));
        }

        List<SysDrugPharmacySimpleVo> data = null;

        //以SysDrugEntity获取数据
        if (null != isVirtual && isVirtual.equals("Y")) {
            List<SysDrugEntity> sysDrugEntities = JSON.parseArray(JSON.toJSONString(responseData.getData()), SysDrugEntity.class);
            data = sysDrugEntities.stream().map(drug -> {
                SysDrugPharmacySimpleVo sysDrugPharmacySimpleVo1 = new SysDrugPharmacySimpleVo();
                BeanUtils.copyProperties(drug, sysDrugPharmacySimpleVo1);
                sysDrugPharmacySimpleVo1.setDrugsId(drug.getId());
                return sysDrugPharmacySimpleVo1;
            }).collect(Collectors.toList());
        } else {
            //以SysDrugPharmacySimpleVo 获取数据
            data = JSON.parseArray(JSON.toJSONString(responseData.getData()), SysDrugPharmacySimpleVo.class);
        }
        if ((null != isVirtual && !"N".equals(isVirtual)) || ids.size() == data.size()) {

            //校验药品性质
            checkDrugProperties(data);

            //获取频次数据
            Map<String, SysDictValueVo> sysDrugFrequencyMap = new HashMap<>();
            //判断处方类型
            if (PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(parameter.getPrescriptionType())) {
                SysDictValueDTO sysDictValueDTO = new SysDictValueDTO();
                sysDictValueDTO.setType("we_medicine_frequency");
                sysDictValueDTO.setCurrent(1);
                sysDictValueDTO.setSize(-1);
                ResponseData<Page<SysDictValueVo>> sysDictValueVoResponseData = sysServiceFeign.sysDictValueById(sysDictValueDTO, String.valueOf(parameter.getTenantId()));
                if (Objects.isNull(sysDictValueVoResponseData) || !sysDictValueVoResponseData.isSuccess()) {
                    log.error("频次查询返回异常，查询:{},返回:{}", JSON.toJSONString(sysDictValueDTO), JSON.toJSONString(sysDictValueVoResponseData));
                    throw new RunDisplayException("药品频次信息查询异常！");
                }
                List<SysDictValueVo> dictValueVoList = sysDictValueVoResponseData.getData().getRecords();
                if (CollectionUtils.isEmpty(dictValueVoList)) {
                    log.error("频次查询信息返回异常，查询:{},返回:{}", JSON.toJSONString(sysDictValueDTO), JSON.toJSONString(dictValueVoList));
                    throw new RunDisplayException("药品频次信息查询缺失！");
                }
                sysDrugFrequencyMap = dictValueVoList.stream().collect(Collectors.toMap(SysDictValueVo::getValue, Function.identity()));
            }

            //声明药品频次数据
            Map<String, SysDictValueVo> finalSysDrugFrequencyMap = sysDrugFrequencyMap;
            // 声明所有药品数据
            Map<String, SysDrugPharmacySimpleVo> sysDrugMap = data.stream().collect(Collectors.toMap(SysDrugPharmacySimpleVo::getDrugsId, Function.identity()));

            List<SavePrescriptionDrugsDto> drugList = parameter.getDrugList();

            //药品聚合
            Map<String, List<SavePrescriptionDrugsDto>> drugMap = drugList.stream().collect(Collectors.groupingBy(x -> x.getDrugNo()));

            for (SavePrescriptionDrugsDto drugsDto : parameter.getDrugList()) {
                SysDrugPharmacySimpleVo sysDrugPharmacySimpleVo = sysDrugMap.get(drugsDto.getDrugNo());

                if (sysDrugPharmacySimpleVo == null) {
                    throw new RunDisplayException("药品信息缺失！");
                } else {
                    List<SavePrescriptionDrugsDto> savePrescriptionDrugsDtos = drugMap.get(drugsDto.getDrugNo());

                    long quantity = savePrescriptionDrugsDtos.stream().mapToInt(n -> Objects.nonNull(n.getQuantity()) ? n.getQuantity().intValue() : 0).summaryStatistics().getSum();

                    //判断库存：虚拟处方、双通道处方、不校验库存或实际库存不少于总数量时通过
                    if (null != isVirtual && isVirtual.equals("Y") ||
                            PrescriptionClassifyTypeEnum.DUAL.getValue().equals(parameter.getPrescriptionClassifyType())||
                            !inventoryFlag || sysDrugPharmacySimpleVo.getActualInventory().intValue() >= quantity) {

                        //校验药品类型
                        if (ObjectUtils.isEmpty(sysDrugPharmacySimpleVo.getDrugsType())) {
                            throw new RunDisplayException("药品:" + sysDrugPharmacySimpleVo.getDrugsName() + "类型缺失,请重新开具！");
                        }

                        drugsDto.setManufacturer(sysDrugPharmacySimpleVo.getManufacturer());//厂商
                        drugsDto.setFrequencyRate(Objects.nonNull(finalSysDrugFrequencyMap.get(drugsDto.getFrequencyCode())) ? finalSysDrugFrequencyMap.get(drugsDto.getFrequencyCode()).getRemarks() : null);//频率
                        drugsDto.setInsuranceDrugCode(sysDrugPharmacySimpleVo.getMedicalInsuranceCode());//医保
                        drugsDto.setSpecification(sysDrugPharmacySimpleVo.getSpecifications());//规格
                        drugsDto.setDrugPriceAmount(sysDrugPharmacySimpleVo.getRetailPrice());//金额
                        drugsDto.setTotalDrugAmount(sysDrugPharmacySimpleVo.getRetailPrice().multiply(drugsDto.getQuantity()));
                        if (PrescriptionTypeEnum.TRADITIONAL_CHINESEMEDICINEDRINK.getValue().equals(parameter.getPrescriptionType())) {
                            drugsDto.setTotalDrugAmount(sysDrugPharmacySimpleVo.getRetailPrice().multiply(drugsDto.getQuantity()).multiply(new BigDecimal(parameter.getDosage())));
                            drugsDto.setTotalDrugAmount(drugsDto.getTotalDrugAmount().setScale(2, RoundingMode.HALF_UP));
                        }
                        drugsDto.setPurchasePrice(sysDrugPharmacySimpleVo.getPurchasePrice());//进货价
                        drugsDto.setInventoryQuantity(sysDrugPharmacySimpleVo.getActualInventory());//总库存数量
                        drugsDto.setMedicalInsuranceCode(sysDrugPharmacySimpleVo.getMedicalInsuranceCode());//医保编码
                        drugsDto.setLevel(sysDrugPharmacySimpleVo.getLevel());//级别
                        drugsDto.setDrugsType(sysDrugPharmacySimpleVo.getDrugsType());//药品类型
                        drugsDto.setInternalCode(sysDrugPharmacySimpleVo.getInternalCode());//内部编码

                    } else {
                        throw new RunDisplayException("药品:" + sysDrugPharmacySimpleVo.getDrugsName() + "库存不足,请重新开具！");
                    }
                }
            }
        } else {
            log.error("查询数量与返回数据量不匹配，查询:{},返回:{}", ids, JSON.toJSONString(responseData));
            throw new RunDisplayException("部分药品服务信息缺失！");
        }
    }

    /**
     * 校验药品性质
     *
     * @param remoteDrugList 远程请求药品
     */
    private void checkDrugProperties(List<SysDrugPharmacySimpleVo> remoteDrugList) {

        //药品性质判断
        List<String> drugProperties = remoteDrugList.stream().map(SysDrugPharmacySimpleVo::getDrugProperties).distinct().collect(Collectors.toList());

        //检验精二药品必须单处方
        if (drugProperties.contains(DrugPropertiesEnum.TWO_SPIRIT.getValue()) && drugProperties.size() > 1) {
            throw new RunDisplayException("药品性质【" + DrugPropertiesEnum.TWO_SPIRIT.getDesc() + "】,不能与其他性质的药品同时添加,请重新开具！");
        }

        //校验麻、精一类药品
        List<String> typeList = Arrays.asList(DrugPropertiesEnum.ONE_SPIRIT.getValue(), DrugPropertiesEnum.NARCOTIZE.getValue());
        List<String> intersection = drugProperties.stream().filter(typeList::contains).collect(Collectors.toList());
        List<String> subtract = drugProperties.stream().filter(s -> !typeList.contains(s)).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(intersection) && !CollectionUtils.isEmpty(subtract)) {
            throw new RunDisplayException("其他性质的药品不能与药品性质为【" + DrugPropertiesEnum.ONE_SPIRIT.getDesc() + "," + DrugPropertiesEnum.NARCOTIZE.getDesc() + "】的药品同时开具!");
        }

    }

    /**
     * 装配更新处方对象
     *
     * @param parameter 参数对象
     * @param lnventoryNumber 处方盘点
     */
    private static void assembleUpdatePrescription(SavePrescriptionDto parameter, OutPrescription prescription, String lnventoryNumber) {
        prescription.setUpdateId(parameter.getOperatorId());
        prescription.setPharmacy(parameter.getPharmacy());
        prescription.setWarehouse(parameter.getWarehouse());
        prescription.setDiagCode(parameter.getDiagCode());
        prescription.setDiagName(parameter.getDiagName());
        prescription.setPrescribingDoctorId(parameter.getPrescribingDoctorId());
        prescription.setPrescribingDoctorName(parameter.getPrescribingDoctorName());
        prescription.setPrescribingDepartmentId(parameter.getPrescribingDepartmentId());
        prescription.setPrescribingDepartmentName(parameter.getPrescribingDepartmentName());
        prescription.setLnventoryNumber(lnventoryNumber);
        //装配处方可变参数
        assemblyPrescriptionVariableParameters(parameter, prescription);
    }

    /**
     * 装配新增处方对象
     *
     * @param parameter         通用参数对象
     * @param admissionEntity   挂号基础数据
     * @param prescriptionNo    新增处方号
     * @param lnventoryNumber 处方盘点
     * @return 新增对象
     */
    private static OutPrescription assembleInsertPrescription(SavePrescriptionDto parameter, AdmissionEntity admissionEntity, String prescriptionNo,String lnventoryNumber) {
        OutPrescription prescription = new OutPrescription();
        prescription.setWarehouse(parameter.getWarehouse());
        // 创建人
        prescription.setCreateId(parameter.getOperatorId());
        // 更新人
        prescription.setUpdateId(parameter.getOperatorId());
        //租户id
        prescription.setTenantId(parameter.getTenantId());
        //门诊号
        prescription.setOutpatientNo(parameter.getOutpatientNo());
        //病历号
        prescription.setMedicalRecordNo(admissionEntity.getMedicalRecordNo());
        //处方编号
        prescription.setPrescriptionNo(prescriptionNo);
        //处方状态
        prescription.setPrescriptionStatus(PrescriptionStatusEnum.STATUS_NORMAL.getValue());
        //诊断编码
        prescription.setDiagCode(parameter.getDiagCode());
        //诊断名称
        prescription.setDiagName(parameter.getDiagName());
        //处方的合理用药状态
        prescription.setRationalMedicationStatus(null);
        //处方审核状态
        prescription.setPrescriptionAuditStatus(null);
        //药房
        prescription.setPharmacy(parameter.getPharmacy());
        //病人姓名
        prescription.setPatientName(admissionEntity.getPatientName());
        //病人id
        prescription.setPatientId(admissionEntity.getPatientId());
        //就诊人证件号码
        prescription.setPatientIdentificationNumber(admissionEntity.getPatientCardNo());
        //就诊人手机号码
        prescription.setPatientMobileNumber(admissionEntity.getPhone());
        //处方开具医生id
        prescription.setPrescribingDoctorId(parameter.getPrescribingDoctorId());
        //处方开具医生名称
        prescription.setPrescribingDoctorName(parameter.getPrescribingDoctorName());
        // 处方开具医生签名
        prescription.setPrescribingDoctorSignature(null);
        // 开具科室id
        prescription.setPrescribingDepartmentId(parameter.getPrescribingDepartmentId());
        // 处方开具科室
        prescription.setPrescribingDepartmentName(parameter.getPrescribingDepartmentName());
        //处方审核人id
        prescription.setReviewerId(null);
        //处方审核人名称
        prescription.setReviewerName(null);
        //审核人签名
        prescription.setReviewerSignature(null);
        //审核时间
        prescription.setReviewerTime(null);
        //开立日期
        prescription.setIssueTime(new Date());
        //处方盘点
        prescription.setLnventoryNumber(lnventoryNumber);
        //来源
        prescription.setSource(parameter.getSource());
        // 主表id
        prescription.setMainId(parameter.getMainId());
        prescription.setRemark(parameter.getRemark());
        //装配处方可变参数
        assemblyPrescriptionVariableParameters(parameter, prescription);
        return prescription;
    }
}
