package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.InsurancePrescriptionTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.PrescriptionTypeEnum;
import com.eltavel.outpatient.api.model.OutPrintRecordEntity;
import com.eltavel.outpatient.api.model.OutPrintTimeRecordEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.prescription.OutTisanePrescription;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.HyposensitizationUtil;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.vo.SysParamVo;
import com.eltavel.outpatient.api.vo.prescription.MyPrescriptionVo;
import com.eltavel.outpatient.api.vo.prescription.PatientDrugByOutpatientVo;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutPrintRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrintTimeRecordMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.eltavel.outpatient.web.service.PatientService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService{

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private OutPrintTimeRecordMapper outPrintTimeRecordMapper;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private PatientService patientService;

    @Autowired
    private OutPrintRecordMapper outPrintRecordMapper;

    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private CommonRequest commonRequest;

    private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

    private static void assemblyPrescriptionVariableParameters(SavePrescriptionDto parameter, OutPrescription prescription) {
        BigDecimal totalDrugAmount = parameter.getDrugList().stream().map(SavePrescriptionDrugsDto::getTotalDrugAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal drugSize = PrescriptionTypeEnum.WESTERN_MEDICINE.getValue().equals(parameter.getPrescriptionType()) ? parameter.getDrugList().stream().map(SavePrescriptionDrugsDto::getQuantity).reduce(BigDecimal.ZERO, BigDecimal::add) : new BigDecimal(parameter.getDrugList().size());
        prescription.setTotalDrugCategories(parameter.getDrugList().size());
        prescription.setTotalDrugQuantity(drugSize);
        prescription.setIsDecoction(parameter.getIsDecoction());
        prescription.setTotalDecoctionAmount(new BigDecimal(0));
        prescription.setTotalPrescriptionAmount(prescription.getTotalDecoctionAmount() == null ? totalDrugAmount : totalDrugAmount.add(prescription.getTotalDecoctionAmount()));
        //总药品费用
        prescription.setTotalDrugsAmount(totalDrugAmount);
        prescription.setPrintCount(0);
        prescription.setIsInsurancePrescription(null);
        prescription.setInsurancePrescriptionType(InsurancePrescriptionTypeEnum.REGULAR_PRESCRIPTION.getValue());
        prescription.setPrescriptionType(parameter.getPrescriptionType());
        //处方幅注
        prescription.setAdditionalNotes(parameter.getAdditionalNotes());
        //单次剂量金额
        prescription.setSingleDoseAmount(totalDrugAmount);
        //用药时间
        prescription.setMedicationTime(parameter.getMedicationTime());
        //西药用药时间 id
        prescription.setMedicationTimeId(parameter.getMedicationTimeId());
        //日剂量
        prescription.setDailyDosage(parameter.getDailyDosage());
        //单次剂量
        prescription.setSingleDoseUsage(parameter.getSingleDoseUsage());
        //单次剂量 id
        prescription.setSingleDoseUsageId(parameter.getSingleDoseUsageId());
        //日频次
        prescription.setDailyFrequency(parameter.getDailyFrequency());
        //用法 id
        prescription.setUsageId(parameter.getUsageId());
        prescription.setUsageName(parameter.getUsageName());
        prescription.setDosage(parameter.getDosage());
        // 禁忌
        prescription.setMedicationTaboo(JSON.toJSONString(parameter.getMedicationTaboo()));
        // 禁忌编码
        prescription.setMedicationTabooCode(JSON.toJSONString(parameter.getMedicationTabooCode()));
        // 处方分类类型
        prescription.setPrescriptionClassifyType(parameter.getPrescriptionClassifyType());

    }

    @Override
    public IPage<OutPrescription> queryPrescriptionSelect(Page page, OutPrescriptionDto parameter) {
        IPage<OutPrescription> list= outPrescriptionMapper.queryPrescriptionSelect(page,parameter);
        return list;
    }

    @Override
    public IPage<PatientDrugByOutpatientVo> queryPatientDrugByOutpatient(Page page, OutPrescriptionDto parameter) {
        IPage<PatientDrugByOutpatientVo> list = outPrescriptionMapper.queryPatientDrugByOutpatient(page, parameter);
        for (PatientDrugByOutpatientVo record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getName());
            String phone = HyposensitizationUtil.hyposensitizationForPhone(record.getPhone());
            String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getCardNo());
            record.setName(patientName);
            record.setPhone(phone);
            record.setCardNo(cardNo);
        }
        return list;
    }

    @Override
    public IPage<MyPrescriptionVo> queryPrescriptionByDoctor(Page page, OutPrescriptionDto parameter) {
        IPage<MyPrescriptionVo> list = outPrescriptionMapper.queryPrescriptionByDoctor(page,parameter);
        //重复诊断处理
        for (MyPrescriptionVo record : list.getRecords()) {
            String diagnosis = record.getDiagnosis();
            if(StringUtils.isNotBlank(diagnosis)){
                String[] split = diagnosis.split("；");
                if(split.length>1) {
                    HashSet<String> strings = new HashSet<>(Arrays.asList(split));
                    String substring = strings.toString().substring(1, strings.toString().length()-1);
                    record.setDiagnosis(substring);
                }
            }else {
                record.setDiagnosis("");
            }
        }
        for (MyPrescriptionVo record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getPatientCardNo());
            record.setPatientName(patientName);
            record.setPatientCardNo(cardNo);
        }
        return list;
    }

    @Override
    public IPage<OutTisanePrescription> queryPrescriptionTisaneSelect(Page page, OutPrescriptionDto parameter) {
        IPage<OutTisanePrescription> list= outPrescriptionMapper.queryPrescriptionTisaneSelect(page,parameter);
        for (OutTisanePrescription record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            record.setPatientName(patientName);
        }
        return list;
    }

    @Override
    public IPage<OutTisanePrescription> queryFaceSheetSelectByItem(Page page, OutPrescriptionDto parameter) {
        IPage<OutTisanePrescription> list= outPrescriptionMapper.queryFaceSheetSelectByItem(page,parameter);
        return list;
    }

    @Override
    public IPage<OutTisanePrescription> queryFaceSheetSelect(Page page, OutPrescriptionDto parameter) {
        ResponseData responseData = sysServiceFeign.sysParamSelectByName("face_print_like", parameter.getTenantId());
        SysParamVo data = (SysParamVo) responseData.getData();
        String value = data.getValue();
        JSONObject json= (JSONObject) JSONObject.parse(value);
        //根据用户id获取表格数据
        Integer id=commonRequest.getUserId();
        JSONObject j= (JSONObject) json.get(id.toString());
        //判断 已打印 未打印 全部
        String printStatus = parameter.getPrintStatus();
        IPage<OutTisanePrescription> list= outPrescriptionMapper.queryFaceSheetSelect(page,parameter,j.get("where").toString(),j.get("param").toString());
        list.getRecords().forEach(vo->{
            String prescriptionNo = vo.getPrescriptionNo();
            String diagnosis = vo.getDiagnosis();
            if("off".equals(printStatus)){
                vo.setPrintTime(null);
                vo.setPrintCount(0);
            }
            if(StringUtil.isBlank(prescriptionNo)&&!StringUtil.isBlank(diagnosis)){
                //诊断重复处理
                String[] split = diagnosis.split(",");
                if(split.length>1){
                    HashSet<String> strings = new HashSet<>(Arrays.asList(split));
                    String substring = strings.toString().substring(3, strings.toString().length()-1);
                    vo.setDiagnosis(substring);
                }
            }

        });
        for (OutTisanePrescription record : list.getRecords()) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            record.setPatientName(patientName);
        }
        return list;
    }

    @Override
    public Integer updatePrintTime(OutPrescriptionDto parameter) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        OutPrintRecordEntity entity=new OutPrintRecordEntity();
        entity.setPrintTime(time);
        entity.setUserId(parameter.getOperatorId());
        entity.setOutpatientNo(parameter.getOutpatientNo());
        OutPrintTimeRecordEntity outPrintTimeRecordEntity = new OutPrintTimeRecordEntity();
        outPrintTimeRecordEntity.setIp(parameter.getIp());
        outPrintTimeRecordEntity.setPrintTime(time);
        outPrintTimeRecordEntity.setUserId(parameter.getOperatorId());
        outPrintTimeRecordEntity.setOutpatientNo(parameter.getOutpatientNo());
        outPrintTimeRecordMapper.insert(outPrintTimeRecordEntity);
        Integer i= outPrintRecordMapper.selectCount(Wrappers.<OutPrintRecordEntity>lambdaQuery().eq(OutPrintRecordEntity::getUserId,parameter.getOperatorId()).eq(OutPrintRecordEntity::getOutpatientNo,parameter.getOutpatientNo()));
        entity.setPrintCount(i+1);
        if (i==0){
            i = outPrintRecordMapper.insert(entity);
        }else {
            i = outPrintRecordMapper.update(entity,Wrappers.<OutPrintRecordEntity>lambdaUpdate().eq(OutPrintRecordEntity::getUserId,entity.getUserId()).eq(OutPrintRecordEntity::getOutpatientNo,entity.getOutpatientNo()));
        }

        return i;
    }

    @Override
    public OutTisanePrescription queryPrescriptionTisaneSelectDetail(OutPrescriptionDto parameter) {
        Page<OutTisanePrescription> page = new Page<>(1, -1);
        parameter.setPrescriptionClassifyType(PrescriptionClassifyTypeEnum.THIRD.getValue());
        IPage<OutTisanePrescription> list = queryPrescriptionTisaneSelect(page, parameter);
        List<OutTisanePrescription> preList = list.getRecords();
        ExceptionUtils.createException(log, CollectionUtils.isEmpty(preList), "500", "当前处方未找到");
        OutTisanePrescription outPrescription = preList.get(0);

        List<OutPrescriptionDrug> drugList = outPrescriptionDrugMapper.selectList(Wrappers.<OutPrescriptionDrug>lambdaQuery().eq(OutPrescriptionDrug::getPrescriptionNo, outPrescription.getPrescriptionNo()));
        outPrescription.setDrugList(drugList);
        //中草药处方寄送地址和电话带出患者信息中的住址电话
        ResponseData<PatientEntity> patientEntityResponseData = patientService.queryById(Integer.parseInt(outPrescription.getPatientId()));
        PatientEntity data = patientEntityResponseData.getData();
        if (null==outPrescription.getDtbaddress() || "".equals(outPrescription.getDtbaddress())){
            outPrescription.setDtbaddress(data.getContactsAddressDetail());
        }
        if (null==outPrescription.getDtbphone() || "".equals(outPrescription.getDtbphone())){
            outPrescription.setDtbphone(data.getPhone());
        }
        return outPrescription;
    }

}
