package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.treatment.QueryItemsDto;
import com.eltavel.outpatient.api.model.OutItemMaterialRelationEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.prescription.OutTisanePrescription;
import com.eltavel.outpatient.api.sysModel.request.SysDrugEntity;
import com.eltavel.outpatient.api.sysModel.request.SysDrugPharmacySimpleDto;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmResVo;
import com.eltavel.outpatient.api.vo.OutTreatmentDfmVo;
import com.eltavel.outpatient.api.vo.SysMaterialInventoryVo;
import com.eltavel.outpatient.api.vo.SysParamVo;
import com.eltavel.outpatient.data.repository.OutItemMaterialRelationMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.eltavel.outpatient.web.service.PatientService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private PatientService patientService;

    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private OutItemMaterialRelationMapper outItemMaterialRelationMapper;

    @Resource
    private OutTreatmentItemsMapper outTreatmentItemsMapper;
    @Autowired
    private CommonRequest commonRequest;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

    /**
     * 查询中药处方
     */
    @Override
    public OutTisanePrescription queryPrescriptionTisaneSelectPrintDetail(OutPrescriptionDto parameter) {
        String outpatientNo = parameter.getOutpatientNo();
        String prescriptionNo = parameter.getPrescriptionNo();
        String searchType = parameter.getSearchType();
        ResponseData j1 = sysServiceFeign.sysParamSelectByName("face_print_like", parameter.getTenantId());
        SysParamVo sysParamVo = (SysParamVo) j1.getData();
        String value = sysParamVo.getValue();
        JSONObject json = (JSONObject) JSONObject.parse(value);
        Integer userId = commonRequest.getUserId();
        JSONObject j = (JSONObject) json.get(userId.toString());

        OutTisanePrescription outPrescription = new OutTisanePrescription();
        Page<OutTisanePrescription> page = new Page(1, -1);
        if (StringUtil.isNotEmpty(prescriptionNo) && StringUtil.isNotBlank(prescriptionNo) && (searchType == null || !searchType.equals("weida"))) {
            if (StringUtils.isNotBlank(outpatientNo)){
                parameter.setPrescriptionNo(null);
            }
            IPage<OutTisanePrescription> list = outPrescriptionMapper.queryPrescriptionTisanePrintFaceSelect(page, parameter);
            parameter.setPrescriptionNo(prescriptionNo);
            List<OutTisanePrescription> preList = list.getRecords();
            ExceptionUtils.createException(log, CollectionUtils.isEmpty(preList), "500", "当前处方未找到");
            outPrescription = preList.get(0);
            List<OutPrescriptionDrug> drugList = new ArrayList<>();
            for (OutTisanePrescription outTisanePrescription : preList) {
                String prescriptionNumber = outTisanePrescription.getPrescriptionNo();
                //查询药品列表
                drugList.addAll(outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                        .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionNumber).eq(OutPrescriptionDrug::getStatus, 1)));
            }
            for (OutPrescriptionDrug outPrescriptionDrug : drugList) {
                String drugNo = outPrescriptionDrug.getDrugNo();
                //生产厂家
                SysDrugEntity sysDrugEntity = new SysDrugEntity();
                sysDrugEntity.setId(drugNo);
                ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, parameter.getTenantId());
                SysDrugEntity drug = sysDrugEntityResponseData.getData();
                outPrescriptionDrug.setManufacturer(drug.getManufacturer());
                outPrescriptionDrug.setThirdCode(drug.getThirdCode());
                SysDrugPharmacySimpleDto sysDrugPharmacySimpleDto = new SysDrugPharmacySimpleDto();
                sysDrugPharmacySimpleDto.setDrugsId(drugNo);
                sysDrugPharmacySimpleDto.setTenantId(parameter.getTenantId());
                sysDrugPharmacySimpleDto.setWarehouse(outPrescriptionDrug.getPharmacyId());

                BigDecimal quantity = outPrescriptionDrug.getQuantity();
                int i = quantity.intValue();
                //给对应的库存字段赋值 为了记录出库数量

                outPrescriptionDrug.getQuantityUnit();
                outPrescriptionDrug.setActualInventory(i);
                sysDrugPharmacySimpleDto.setIsPlus("off");
                sysDrugPharmacySimpleDto.setPrescriptionNo(outPrescriptionDrug.getPrescriptionNo());
                ResponseData responseData = sysServiceFeign.numberSearch(sysDrugPharmacySimpleDto, parameter.getTenantId() + "");
                List<Map<String, Object>> batchList = (List<Map<String, Object>>) responseData.getData();
                batchList.stream().forEach(map -> {
                    Integer actualInventory = (Integer) map.get("actualInventory");
                    map.put("actualInventory", -actualInventory);
                });
                outPrescriptionDrug.setBatchNumberList(batchList);

            }

            OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));

            if (outItemMaterialRelation == null) {
                //根据总门诊号查询该患者对因的项目
                QueryItemsDto queryItemsDto = new QueryItemsDto();
                queryItemsDto.setOutpatientNo(outpatientNo);
                queryItemsDto.setTenantId(parameter.getTenantId());
                List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                    OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                    outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                    outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                    ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                    ExceptionUtils.createException(log,
                            !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                }
            }

            OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
            List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
            if (outItemMaterialRelationEntities.size() > 0) {
                boolean flag = true;
                List<Map<String, Object>> batchList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                    String inventoryId = entity.getInventoryId();
                    ResponseData<List<SysMaterialInventoryVo>> inventoryResponseData = sysServiceFeign.sysMaterialInventorySelect(inventoryId);
                    List<SysMaterialInventoryVo> data = inventoryResponseData.getData();

                    SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                    String drugsName = sysMaterialInventoryVo.getDrugsName();

                    if ("like".equals(j.get("where").toString()) && !drugsName.contains(j.get("param").toString())) {
                        flag = false;
                    } else if ("not like".equals(j.get("where").toString()) && drugsName.contains(j.get("param").toString())) {
                        flag = false;
                    } else {
                        String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                        Integer actualInventory = 0;
                        String manufacturer = sysMaterialInventoryVo.getManufacturer();
                        String specifications = sysMaterialInventoryVo.getSpecifications();
                        String shelfNumber = sysMaterialInventoryVo.getShelfNumber();
                        for (SysMaterialInventoryVo datum : data) {
                            actualInventory = actualInventory + (-datum.getActualInventory());
                        }
                        map.put("batchNumber", batchNumber);
                        map.put("actualInventory", actualInventory);
                        map.put("shelfNumber", shelfNumber);
                        outPrescriptionDrug.setDrugName(drugsName);
                        outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                        outPrescriptionDrug.setManufacturer(manufacturer);
                    }
                }
                if (flag == true) {
                    batchList.add(map);
                    outPrescriptionDrug.setBatchNumberList(batchList);
                    drugList.add(outPrescriptionDrug);
                }
            }

            //查询患者信息
            ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById(Integer.parseInt(outPrescription.getPatientId()));
            PatientEntity data = patientEntityResponseData.getData();
            ExceptionUtils.createException(log, StringUtils.isBlank(data.getContactsAddress()) || StringUtils.isBlank(data.getContactsAddressDetail()) || StringUtils.isBlank(data.getPhone()), "500", "请先完善患者地址等信息");
            outPrescription.setRoute(data.getRoute());
            if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                outPrescription.setDtbaddress(data.getContactsAddressDetail());
            }
            //去重操作

            List<String> drugNos = new ArrayList<>();
            int t = 0;
            for (int i = 0; i < drugList.size() && t != drugList.size(); i++) {
                t++;
                OutPrescriptionDrug PrescriptionDrug = drugList.get(i);
                String drugNo = PrescriptionDrug.getDrugNo();

                if (!drugNos.contains(drugNo)) {
                    drugNos.add(drugNo);
                } else {
                    drugList.remove(i);
                    i--;
                }

            }


            outPrescription.setDtbphone(data.getPhone());


            outPrescription.setDrugList(drugList);
            outPrescription.setContactsAddress(data.getContactsAddress());
            outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());
        } else {
            OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
            List<OutPrescriptionDrug> drugList = new ArrayList<>();
            boolean flag = true;
            OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));

            if (outItemMaterialRelation == null) {
                //根据总门诊号查询该患者对因的项目
                QueryItemsDto queryItemsDto = new QueryItemsDto();
                queryItemsDto.setOutpatientNo(outpatientNo);
                queryItemsDto.setTenantId(parameter.getTenantId());
                List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                    OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                    outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                    outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                    ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                    ExceptionUtils.createException(log,
                            !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                }
            }
            List<Map<String, Object>> batchList = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery().eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
            for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                String inventoryId = entity.getInventoryId();
                ResponseData<List<SysMaterialInventoryVo>> inventoryResponseData = sysServiceFeign.sysMaterialInventorySelect(inventoryId);
                List<SysMaterialInventoryVo> data = inventoryResponseData.getData();
                SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                String drugsName = sysMaterialInventoryVo.getDrugsName();

                if ("like".equals(j.get("where").toString()) && !drugsName.contains(j.get("param").toString())) {
                    flag = false;
                } else if ("not like".equals(j.get("where").toString()) && drugsName.contains(j.get("param").toString())) {
                    flag = false;
                } else {
                    String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                    Integer actualInventory = 0;
                    String manufacturer = sysMaterialInventoryVo.getManufacturer();
                    String specifications = sysMaterialInventoryVo.getSpecifications();
                    String shelfNumber = sysMaterialInventoryVo.getShelfNumber();
                    map.put("batchNumber", batchNumber);
                    for (SysMaterialInventoryVo datum : data) {
                        actualInventory = actualInventory + (-datum.getActualInventory());
                    }
                    map.put("actualInventory", actualInventory);
                    map.put("shelfNumber", shelfNumber);
                    outPrescriptionDrug.setDrugName(sysMaterialInventoryVo.getDrugsName());
                    outPrescriptionDrug.setDrugNo(sysMaterialInventoryVo.getId());
                    outPrescriptionDrug.setInternalCode(sysMaterialInventoryVo.getInternalCode().toString());
                    outPrescriptionDrug.setQuantityUnit(sysMaterialInventoryVo.getUnit());
                    outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                    outPrescriptionDrug.setManufacturer(manufacturer);
                }
            }
            if (flag == true) {
                batchList.add(map);
                outPrescriptionDrug.setBatchNumberList(batchList);
                drugList.add(outPrescriptionDrug);
            }
            List<String> drugNos = new ArrayList<>();
            int t = 0;
            for (int i = 0; i < drugList.size() && t != drugList.size(); i++) {
                t++;
                OutPrescriptionDrug PrescriptionDrug = drugList.get(i);
                String drugNo = PrescriptionDrug.getDrugNo();

                if (!drugNos.contains(drugNo)) {
                    drugNos.add(drugNo);
                } else {
                    drugList.remove(i);
                    i--;
                }

            }
            PatientEntity data = outPrescriptionMapper.queryPatientByOutpatientNo(parameter.getOutpatientNo());
            outPrescription.setRoute(data.getRoute());
            if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                outPrescription.setDtbaddress(data.getContactsAddressDetail());
            }
            outPrescription.setPatientName(data.getName());
            outPrescription.setPatientId(data.getUserId());
            outPrescription.setDtbphone(data.getPhone());


            outPrescription.setDrugList(drugList);
            outPrescription.setContactsAddress(data.getContactsAddress());
            outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());

        }

        return outPrescription;
    }

}
