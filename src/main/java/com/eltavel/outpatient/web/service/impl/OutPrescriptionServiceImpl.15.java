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
     * 处方单--查询处方信息打印集合
     *
     * @param parameter
     * @return
     */
    @Override
    public List<OutTisanePrescription> queryPrescriptionTisaneSelectPrintDetailAll(OutPrescriptionDto parameter) {

        String outpatientNo = parameter.getOutpatientNo();
        List<String> outpatientNoList = parameter.getOutpatientNoList();
        String prescriptionNo = parameter.getPrescriptionNo();
        String searchType = parameter.getSearchType();
        ResponseData responseData1 = sysServiceFeign.sysParamSelectByName("face_print_like", parameter.getTenantId());
        SysParamVo sysParamVo = (SysParamVo) responseData1.getData();
        String value = sysParamVo.getValue();
        JSONObject json = (JSONObject) JSONObject.parse(value);
        Integer userId = commonRequest.getUserId();
        JSONObject j = (JSONObject) json.get(userId.toString());


        List<OutTisanePrescription> prescriptionList = new ArrayList<>();
        Page<OutTisanePrescription> page = new Page<>(1, -1);
        for (String s : outpatientNoList) {
            OutTisanePrescription outPrescription = new OutTisanePrescription();
            outpatientNo = s;
            if (outpatientNoList != null && outpatientNoList.size() > 0 && (searchType == null || !searchType.equals("weida"))) {

                if (StringUtils.isNotBlank(outpatientNo)) {
                    parameter.setPrescriptionNo(null);
                }
                IPage<OutTisanePrescription> list = queryPrescriptionTisaneSelect(page, parameter);
                parameter.setPrescriptionNo(prescriptionNo);
                List<OutTisanePrescription> preList = list.getRecords();

                ExceptionUtils.createException(log, CollectionUtils.isEmpty(preList), "500", "当前处方未找到");

                outPrescription = preList.get(0);

                ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById
                        (Integer.parseInt(outPrescription.getPatientId()));
                PatientEntity patientData = patientEntityResponseData.getData();

                ExceptionUtils.createException(log,
                        StringUtils.isBlank(patientData.getContactsAddress()) ||
                                StringUtils.isBlank(patientData.getContactsAddressDetail()) ||
                                StringUtils.isBlank(patientData.getPhone())
                        , "500", "请先完善患者地址等信息");

                //1.根据处方单号查询处方药
                List<OutPrescriptionDrug> drugList = new ArrayList<>();

                for (OutTisanePrescription outTisanePrescription : preList) {
                    String prescriptionNo1 = outTisanePrescription.getPrescriptionNo();

                    //2.查询处方中药
                    drugList.addAll(outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                            .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionNo1).eq(OutPrescriptionDrug::getStatus, 1)));

                }
                for (OutPrescriptionDrug outPrescriptionDrug : drugList) {
                    String drugNo = outPrescriptionDrug.getDrugNo();
                    SysDrugEntity sysDrugEntity = new SysDrugEntity();
                    sysDrugEntity.setId(drugNo);
                    ResponseData<SysDrugEntity> sysDrugEntityResponseData = sysServiceFeign.drugIdDetails(sysDrugEntity, parameter.getTenantId());
                    SysDrugEntity drug = sysDrugEntityResponseData.getData();
                    outPrescriptionDrug.setManufacturer(drug.getManufacturer());
                    outPrescriptionDrug.setThirdCode(drug.getThirdCode());

                    //获取批号
                    SysDrugPharmacySimpleDto sysDrugPharmacySimpleDto = new SysDrugPharmacySimpleDto();
                    sysDrugPharmacySimpleDto.setDrugsId(drugNo);
                    sysDrugPharmacySimpleDto.setTenantId(parameter.getTenantId());
                    sysDrugPharmacySimpleDto.setWarehouse(outPrescriptionDrug.getPharmacyId());
                    BigDecimal quantity = outPrescriptionDrug.getQuantity();
                    int i = quantity.intValue();
                    outPrescriptionDrug.getQuantityUnit();
                    outPrescriptionDrug.setActualInventory(i);
                    sysDrugPharmacySimpleDto.setIsPlus("off");
                    sysDrugPharmacySimpleDto.setPrescriptionNo(outPrescriptionDrug.getPrescriptionNo());
                    ResponseData responseData = sysServiceFeign.numberSearch(sysDrugPharmacySimpleDto, parameter.getTenantId() + "");
                    List<Map<String, Object>> data = (List<Map<String, Object>>) responseData.getData();
                    data.stream().forEach(map1 -> {
                        Integer actualInventory = (Integer) map1.get("actualInventory");
                        map1.put("actualInventory", -actualInventory);
                    });

                    outPrescriptionDrug.setBatchNumberList(data);

                }
                OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                if (outItemMaterialRelation == null) {
                    QueryItemsDto queryItemsDto = new QueryItemsDto();
                    queryItemsDto.setOutpatientNo(outpatientNo);
                    queryItemsDto.setTenantId(parameter.getTenantId());
                    List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                    if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                        OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                        outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                        outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                        ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                        ExceptionUtils.createException(log, !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                    }


                }

                OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
                List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                //如果有材料
                if (outItemMaterialRelationEntities.size() > 0) {
                    Boolean flag = true;
                    List<Map<String, Object>> data1 = new ArrayList<>();
                    Map<String, Object> map = new HashMap<>();

                    for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                        String inventoryId = entity.getInventoryId();
                        List<SysMaterialInventoryVo> data = (List<SysMaterialInventoryVo>) sysServiceFeign.sysMaterialInventorySelect(inventoryId).getData();
                        SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                        String drugsName = sysMaterialInventoryVo.getDrugsName();
                        //取出like 与not like
                        if ("like".equals(j.get("where").toString())) {
                            //like
                            if (!drugsName.contains(j.get("param").toString())) {
                                flag = false;
                                continue;
                            }
                        } else if ("not like".equals(j.get("where").toString())) {
                            //not like
                            if (drugsName.contains(j.get("param").toString())) {
                                flag = false;
                                continue;
                            }
                        }
                        String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                        Integer actualInventory = sysMaterialInventoryVo.getActualInventory();
                        String manufacturer = sysMaterialInventoryVo.getManufacturer();
                        String specifications = sysMaterialInventoryVo.getSpecifications();
                        map.put("batchNumber", batchNumber);
                        map.put("actualInventory", -actualInventory);
                        outPrescriptionDrug.setDrugName(drugsName);
                        outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                        outPrescriptionDrug.setManufacturer(manufacturer);
                    }

                    if (flag) {
                        data1.add(map);
                        outPrescriptionDrug.setBatchNumberList(data1);
                        drugList.add(outPrescriptionDrug);
                    }
                }


                PatientEntity data = patientEntityResponseData.getData();

                outPrescription.setRoute(data.getRoute());

                if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                    outPrescription.setDtbaddress(data.getContactsAddressDetail());
                }
                outPrescription.setDtbphone(data.getPhone());
                outPrescription.setDrugList(drugList);
                outPrescription.setContactsAddress(data.getContactsAddress());
                outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());
            } else {
                OutPrescriptionDrug outPrescriptionDrug = new OutPrescriptionDrug();
                List<OutPrescriptionDrug> drugList = new ArrayList<>();
                Boolean flag = true;


                OutItemMaterialRelationEntity outItemMaterialRelation = outItemMaterialRelationMapper.selectOne(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                if (outItemMaterialRelation == null) {
                    QueryItemsDto queryItemsDto = new QueryItemsDto();
                    queryItemsDto.setOutpatientNo(outpatientNo);
                    queryItemsDto.setTenantId(parameter.getTenantId());
                    List<OutTreatmentDfmVo> outTreatmentDfmVos = outTreatmentItemsMapper.queryItemsByDianfuma(queryItemsDto);
                    if (!CollectionUtils.isEmpty(outTreatmentDfmVos)) {
                        OutTreatmentDfmResVo outTreatmentDfmResVo = new OutTreatmentDfmResVo();
                        outTreatmentDfmResVo.setOutpatientNo(outpatientNo);
                        outTreatmentDfmResVo.setList(outTreatmentDfmVos);
                        ResponseData responseData = exportRevenue(outTreatmentDfmResVo);
                        ExceptionUtils.createException(log, !"200".equals(responseData.getCode()), responseData.getCode(), responseData.getMsg());
                    }
                }

                List<Map<String, Object>> data1 = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                List<OutItemMaterialRelationEntity> outItemMaterialRelationEntities = outItemMaterialRelationMapper.selectList(Wrappers.<OutItemMaterialRelationEntity>lambdaQuery()
                        .eq(OutItemMaterialRelationEntity::getOutpatientNo, parameter.getOutpatientNo()));
                for (OutItemMaterialRelationEntity entity : outItemMaterialRelationEntities) {
                    String inventoryId = entity.getInventoryId();
                    List<SysMaterialInventoryVo> data = (List<SysMaterialInventoryVo>) sysServiceFeign.sysMaterialInventorySelect(inventoryId).getData();
                    SysMaterialInventoryVo sysMaterialInventoryVo = data.get(0);
                    String drugsName = sysMaterialInventoryVo.getDrugsName();
                    //取出like 与not like
                    if ("like".equals(j.get("where").toString())) {
                        //like
                        if (!drugsName.contains(j.get("param").toString())) {
                            flag = false;
                            continue;
                        }
                    } else if ("not like".equals(j.get("where").toString())) {
                        //not like
                        if (drugsName.contains(j.get("param").toString())) {
                            flag = false;
                            continue;
                        }
                    }
                    String batchNumber = sysMaterialInventoryVo.getBatchNumber();
                    Integer actualInventory = sysMaterialInventoryVo.getActualInventory();
                    String manufacturer = sysMaterialInventoryVo.getManufacturer();
                    String specifications = sysMaterialInventoryVo.getSpecifications();
                    map.put("batchNumber", batchNumber);
                    map.put("actualInventory", -actualInventory);
                    outPrescriptionDrug.setDrugName(sysMaterialInventoryVo.getDrugsName());
                    outPrescriptionDrug.setSpecification(specifications == null ? "120个/盒" : specifications);
                    outPrescriptionDrug.setManufacturer(manufacturer);
                }
                if (flag) {
                    data1.add(map);
                    outPrescriptionDrug.setBatchNumberList(data1);
                    drugList.add(outPrescriptionDrug);
                }

                PatientEntity data = outPrescriptionMapper.queryPatientByOutpatientNo(parameter.getOutpatientNo());

                outPrescription.setRoute(data.getRoute());

                if (null == outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())) {
                    outPrescription.setDtbaddress(data.getContactsAddressDetail());
                }

                outPrescription.setPatientName(data.getName());

                outPrescription.setDtbphone(data.getPhone());
                outPrescription.setDrugList(drugList);
                outPrescription.setContactsAddress(data.getContactsAddress());
                outPrescription.setContactsAddressDetail(data.getContactsAddressDetail());
            }


            prescriptionList.add(outPrescription);
        }

        return prescriptionList;
    }


}
