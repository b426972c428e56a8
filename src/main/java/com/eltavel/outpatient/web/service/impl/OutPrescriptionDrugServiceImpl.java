/*
 * Manages the drugs on a prescription and the pharmacy stock behind them. Drug rows are never
 * removed: a save marks the current NORMAL rows as DELETE and inserts the new list, and the
 * queries return only NORMAL rows. Stock work goes through the sys service client:
 * deductionOfDrugInventoryQuantity checks stock and creates an outbound record, returning its
 * number. Later calls change the status of that record, either by prescription and pharmacy or by
 * outbound number. Every remote failure is raised as a RunDisplayException carrying a message for
 * display, except in sysDrugPharmacyOutUpdateStatus, which hands back an error response.
 */
package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.sysModel.request.SysDrugPharmacyOutDto;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.sysModel.respones.SysDrugPharmacySimpleVo;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OutPrescriptionDrugServiceImpl implements OutPrescriptionDrugService {

    private static final Logger log = LoggerFactory.getLogger(OutPrescriptionDrugServiceImpl.class);

    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Override
    public List<OutPrescriptionDrug> queryPrescriptionDrugsByPresNo(Integer tenantId, String prescriptionNo) {
        // A null tenant skips the tenant filter; rows marked DELETE by an earlier save are
        // excluded.
        return outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                .eq(tenantId != null, OutPrescriptionDrug::getTenantId, tenantId)
                .eq(OutPrescriptionDrug::getPrescriptionNo, prescriptionNo)
                .eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue())
                .orderByAsc(OutPrescriptionDrug::getId));
    }

    @Override
    public List<OutPrescriptionDrug> queryPrescriptionDrugsByPresNoList(Integer tenantId, List<String> prescriptionNoList) {
        // Returning early avoids building an IN clause from an empty list.
        if (CollectionUtils.isEmpty(prescriptionNoList)) {
            return new ArrayList<>();
        }
        return outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery()
                .eq(tenantId != null, OutPrescriptionDrug::getTenantId, tenantId)
                .in(OutPrescriptionDrug::getPrescriptionNo, prescriptionNoList)
                .eq(OutPrescriptionDrug::getStatus, OutpatientDataStatusEnum.NORMAL.getValue())
                .orderByAsc(OutPrescriptionDrug::getId));
    }

    @Override
    public List<OutPrescriptionDrug> updatePrescriptionDrugs(SavePrescriptionDto parameter) {
        String prescriptionNo = parameter.getPrescriptionNo();
        //旧药品置为删除
        List<OutPrescriptionDrug> oldDrugs = queryPrescriptionDrugsByPresNo(parameter.getTenantId(), prescriptionNo);
        if (!oldDrugs.isEmpty()) {
            OutPrescriptionDrug delete = new OutPrescriptionDrug();
            delete.setStatus(OutpatientDataStatusEnum.DELETE.getValue());
            delete.setUpdateId(parameter.getOperatorId());
            delete.setUpdateTime(new Date());
            // The update targets the collected ids rather than the prescription number, so only
            // the rows just read are marked DELETE.
            outPrescriptionDrugMapper.update(delete, Wrappers.<OutPrescriptionDrug>lambdaQuery()
                    .in(OutPrescriptionDrug::getId, oldDrugs.stream().map(OutPrescriptionDrug::getId).collect(Collectors.toList())));
        }
        //新增入参药品
        Date now = new Date();
        for (SavePrescriptionDrugsDto drugsDto : parameter.getDrugList()) {
            OutPrescriptionDrug drug = new OutPrescriptionDrug();
            BeanUtils.copyProperties(drugsDto, drug);
            // Clearing the id copied from the DTO makes each insert create a new row instead of
            // reusing the id of an old row.
            drug.setId(null);
            drug.setTenantId(parameter.getTenantId());
            drug.setPrescriptionNo(prescriptionNo);
            drug.setOutpatientNo(parameter.getOutpatientNo());
            drug.setStatus(OutpatientDataStatusEnum.NORMAL.getValue());
            drug.setCreateId(parameter.getOperatorId());
            drug.setCreateTime(now);
            drug.setUpdateId(parameter.getOperatorId());
            drug.setUpdateTime(now);
            outPrescriptionDrugMapper.insert(drug);
        }
        log.debug("处方药品更新-->处方编号:{},删除旧药品{},新增药品{}", prescriptionNo, oldDrugs.size(), parameter.getDrugList().size());
        // The replaced drugs are returned to the caller; nothing else in this method uses them
        // after the insert loop.
        return oldDrugs;
    }

    @Override
    public String deductionOfDrugInventoryQuantity(SavePrescriptionDto parameter) {
        List<SavePrescriptionDrugsDto> drugList = parameter.getDrugList();
        if (CollectionUtils.isEmpty(drugList)) {
            throw new RunDisplayException("处方药品不能为空！");
        }
        // The pharmacy of the first drug is used for the whole check and deduction, so the list is
        // expected to come from a single pharmacy.
        String warehouse = drugList.get(0).getPharmacyId();
        //按药品合计数量
        Map<String, BigDecimal> quantityMap = drugList.stream().collect(Collectors.toMap(SavePrescriptionDrugsDto::getDrugNo,
                x -> x.getQuantity() == null ? BigDecimal.ZERO : x.getQuantity(), BigDecimal::add));
        //查询药房库存
        SysEasyEntity entity = new SysEasyEntity();
        entity.setIds(quantityMap.keySet().toArray(new String[0]));
        entity.setWarehouse(warehouse);
        ResponseData<List<SysDrugPharmacySimpleVo>> responseData = sysServiceFeign.sysDrugPharmacyOutSearchByIds(entity, String.valueOf(parameter.getTenantId()));
        if (responseData == null || !responseData.isSuccess()) {
            log.error("扣除库存-->药房库存查询异常，查询:{},返回:{}", JSON.toJSONString(entity), JSON.toJSONString(responseData));
            throw new RunDisplayException("药房库存查询异常！");
        }
        // Serialising the response data and parsing it again turns whatever getData returns into
        // typed SysDrugPharmacySimpleVo objects.
        List<SysDrugPharmacySimpleVo> stockList = JSON.parseArray(JSON.toJSONString(responseData.getData()), SysDrugPharmacySimpleVo.class);
        Map<String, SysDrugPharmacySimpleVo> stockMap = stockList.stream()
                .collect(Collectors.toMap(SysDrugPharmacySimpleVo::getDrugsId, Function.identity(), (a, b) -> a));
        for (Map.Entry<String, BigDecimal> entry : quantityMap.entrySet()) {
            SysDrugPharmacySimpleVo stock = stockMap.get(entry.getKey());
            // The merged total is checked against actual inventory, which is converted through its
            // string form. A drug that is missing, has no inventory value, or has 4 in stock
            // against a total of 5 (compareTo gives -1) stops the whole deduction before any stock
            // is taken.
            if (stock == null || stock.getActualInventory() == null
                    || new BigDecimal(stock.getActualInventory().toString()).compareTo(entry.getValue()) < 0) {
                throw new RunDisplayException("药品:" + (stock == null ? entry.getKey() : stock.getDrugsName()) + "库存不足,请重新开具！");
            }
        }
        //药房出库扣减库存
        SysDrugPharmacyOutDto outDto = new SysDrugPharmacyOutDto();
        outDto.setPrescriptionNo(parameter.getPrescriptionNo());
        outDto.setWarehouse(warehouse);
        // The merged map is sent, so the pharmacy receives one quantity per drug number.
        outDto.setDrugs(quantityMap);
        ResponseData<String> outData = sysServiceFeign.sysDrugPharmacyOutSave(outDto, String.valueOf(parameter.getTenantId()));
        if (outData == null || !outData.isSuccess()) {
            throw new RunDisplayException(outData == null ? "药房出库失败！" : outData.getMsg());
        }
        // This outbound number is the key that sysDrugPharmacyOutUpdateStatus and the confirm
        // methods later use.
        String lnventoryNumber = outData.getData();
        log.info("扣除库存-->处方编号:{},药房:{},出库单号:{}", parameter.getPrescriptionNo(), warehouse, lnventoryNumber);
        return lnventoryNumber;
    }

    @Override
    public void returnOfDrugInventoryQuantity(String prescriptionNo, String pharmacyId, Integer tenantId) {
        SysDrugPharmacyOutDto outDto = new SysDrugPharmacyOutDto();
        outDto.setPrescriptionNo(prescriptionNo);
        outDto.setWarehouse(pharmacyId);
        // Unlike the methods further down, this request finds the outbound record by prescription
        // number and pharmacy, not by outbound number, and sends status "3".
        outDto.setStatus("3");
        ResponseData<String> outData = sysServiceFeign.sysDrugPharmacyOutUpdateStatus(outDto, String.valueOf(tenantId));
        if (outData == null || !outData.isSuccess()) {
            throw new RunDisplayException(outData == null ? "回退库存失败！" : outData.getMsg());
        }
        log.info("回退库存-->处方编号:{},药房:{},出库单号:{}", prescriptionNo, pharmacyId, outData.getData());
    }

    @Override
    public ResponseData<String> sysDrugPharmacyOutUpdateStatus(String lnventoryNumber, String pharmacyId, String status, Integer tenantId) {
        log.info("药房出库单状态更新-->出库单号:{},药房:{},状态:{},租户:{}", lnventoryNumber, pharmacyId, status, tenantId);
        SysDrugPharmacyOutDto outDto = new SysDrugPharmacyOutDto();
        outDto.setId(lnventoryNumber);
        outDto.setWarehouse(pharmacyId);
        outDto.setStatus(status);
        ResponseData<String> outData = sysServiceFeign.sysDrugPharmacyOutUpdateStatus(outDto, String.valueOf(tenantId));
        // A null response is replaced with an error response, so callers can test isSuccess
        // without checking for null.
        return outData == null ? ResponseData.error("药房出库单状态更新失败！") : outData;
    }

    @Override
    public void confirmOutbound(String lnventoryNumber, Integer tenantId, OutPrescriptionDto parameter) {
        log.info("发药确认出库-->出库单号:{},处方编号:{},租户:{}", lnventoryNumber, parameter.getPrescriptionNo(), tenantId);
        // Sends status "2" with no pharmacy, so the outbound number alone identifies the record.
        ResponseData<String> outData = sysDrugPharmacyOutUpdateStatus(lnventoryNumber, null, "2", tenantId);
        if (!outData.isSuccess()) {
            throw new RunDisplayException(outData.getMsg());
        }
    }

    @Override
    public void confirmOutack(String lnventoryNumber, Integer tenantId, OutPrescriptionDto parameter) {
        log.info("退药确认回库-->出库单号:{},处方编号:{},租户:{}", lnventoryNumber, parameter.getPrescriptionNo(), tenantId);
        // Same call as confirmOutbound, but with status "4".
        ResponseData<String> outData = sysDrugPharmacyOutUpdateStatus(lnventoryNumber, null, "4", tenantId);
        if (!outData.isSuccess()) {
            throw new RunDisplayException(outData.getMsg());
        }
    }
}
