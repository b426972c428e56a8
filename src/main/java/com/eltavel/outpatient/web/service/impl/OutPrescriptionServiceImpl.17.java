package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.medicalRecord.Out_DiagnosisDto;
import com.eltavel.outpatient.api.dto.medicalRecord.WisQueryHistoricalPrescriptionListDto;
import com.eltavel.outpatient.api.dto.netHospital.NetPrescriptionDto;
import com.eltavel.outpatient.api.dto.netHospital.PatientInfoDto;
import com.eltavel.outpatient.api.dto.netHospital.PrescriptionsDTO;
import com.eltavel.outpatient.api.dto.netHospital.QueryDTO;
import com.eltavel.outpatient.api.dto.prescription.OnlinePrescriptionCheckDto;
import com.eltavel.outpatient.api.enums.OutMedicalDiagnosisTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PrescriptionAuditStatusEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.medicalRecord.OutMedicalRecordDiagnosis;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.sysModel.request.SysDictValueDTO;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.respones.SysDictValueVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.netHospital.DrugDetailsVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugPatientVo;
import com.eltavel.outpatient.api.vo.netHospital.DrugStatisticsVo;
import com.eltavel.outpatient.api.vo.netHospital.KeyValueQueryVo;
import com.eltavel.outpatient.api.vo.prescription.PrescriptionInfoVo;
import com.eltavel.outpatient.api.vo.prescription.QueryPrescriptionsListVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicineDrugsVo;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;
import com.eltavel.outpatient.api.vo.prescription.WisPrescriptionHistoryVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.OutMedicalRecordDiagnosisService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

    private final RocketMQProducer rocketMQProducer;
    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;
    @Autowired
    private AdmissionMapper admissionMapper;

    @Autowired
    private SysServiceFeign sysServiceFeign;
    @Autowired
    private OutMedicalRecordDiagnosisService outMedicalRecordDiagnosisService;
    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;
    @Resource
    private OutOrderPaymentMapper outOrderPaymentMapper;

    @Override
    public ResponseData<List<WisPrescriptionHistoryVo>> wisdomQueryHistoricalPrescriptionList(WisQueryHistoricalPrescriptionListDto parameter) {
        //先到处方信息表中查询符合条件在的处方信息
        List<WesternMedicinePrescriptionsVo> prescriptionsVos=outPrescriptionMapper.queryWisWesternMedicinePrescriptions(
                parameter.getTenantId(),
                parameter.getPatientId(),
                parameter.getPaymentStatus(),
                parameter.getStartTime(),
                parameter.getEndTime()
        );
        List<WisPrescriptionHistoryVo> prescriptionHistoryVos=new ArrayList<>();
        if(!CollectionUtils.isEmpty(prescriptionsVos)){
            List<String> outpatientNos = prescriptionsVos.stream().map(WesternMedicinePrescriptionsVo::getOutpatientNo).collect(Collectors.toList());
            QueryWrapper<AdmissionEntity> admissionEntityQueryWrapper = new QueryWrapper<>();
            admissionEntityQueryWrapper.eq("tenant_id",parameter.getTenantId());
            admissionEntityQueryWrapper.in("outpatient_no",outpatientNos);
            List<AdmissionEntity> admissionEntityList = admissionMapper.selectList(admissionEntityQueryWrapper);
            Map<String,AdmissionEntity> admissionEntityMap = admissionEntityList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));
            for(WesternMedicinePrescriptionsVo prescriptions:prescriptionsVos) {
                //获取就诊单号
                String outpatientNo = prescriptions.getOutpatientNo();
                //结算方式，取该就诊单的第一条支付记录，默认0
                Integer settlementMethod=0;
                if(StringUtils.isNotBlank(outpatientNo)){
                    List<OutOrderPayment> outOrderPayments = outOrderPaymentMapper.selectList(Wrappers.<OutOrderPayment>lambdaQuery()
                            .eq(OutOrderPayment::getOutpatientNo, outpatientNo));
                    if(outOrderPayments.size()>0){
                        OutOrderPayment outOrderPayment = outOrderPayments.get(0);
                        settlementMethod = outOrderPayment.getSettlementMethod();
                    }

                }
                WisPrescriptionHistoryVo prescriptionHistoryVo=new WisPrescriptionHistoryVo();
                prescriptions.setMedicationTabooList(JSON.parseArray(prescriptions.getMedicationTaboo(), String.class));
                prescriptions.setMedicationTabooCodeList(JSON.parseArray(prescriptions.getMedicationTabooCode(), String.class));
                prescriptions.setMedicationTaboo(null);
                prescriptions.setMedicationTabooCode(null);
                BeanUtils.copyProperties(prescriptions,prescriptionHistoryVo);
                AdmissionEntity admissionEntity = admissionEntityMap.get(prescriptions.getOutpatientNo());
                prescriptionHistoryVo.setHospitalName(admissionEntity.getHospitalName());
                if(!Objects.isNull(admissionEntity.getVisitTime())){
                    prescriptionHistoryVo.setAdmDate(DateUtils.dateToFullString(admissionEntity.getVisitTime()));
                }
                prescriptionHistoryVo.setAge(String.valueOf(admissionEntity.getPatientAge()));
                prescriptionHistoryVo.setSex(admissionEntity.getPatientSex().equals("1")?"M":"F");
                prescriptionHistoryVo.setName(admissionEntity.getPatientName());

                for(WesternMedicineDrugsVo westernMedicineDrugsVo:prescriptions.getDrugList()) {
                    westernMedicineDrugsVo.setSettlementMethod(settlementMethod+"");
                }

                List<OutMedicalRecordDiagnosis> outMedicalRecordDiagnoses = outMedicalRecordDiagnosisService.queryMedicalRecordDiagnosis(parameter.getTenantId(), admissionEntity.getPatientId(), admissionEntity.getOutpatientNo());
                if(!CollectionUtils.isEmpty(outMedicalRecordDiagnoses)){
                    Map<Integer, List<Out_DiagnosisDto>> diagnosisDtoMap = OutMedicalDiagnosisTypeEnum.getDiagnosisListMap(outMedicalRecordDiagnoses);
                    prescriptionHistoryVo.setDiagnosis(diagnosisDtoMap.get(OutMedicalDiagnosisTypeEnum.DIAGNOSIS.getValue()));
                }

                prescriptionHistoryVos.add(prescriptionHistoryVo);
            }
        }
        return ResponseData.success(prescriptionHistoryVos);
    }

    //查询用药数量
    @Override
    public DrugStatisticsVo queryDrugSell(String drugsId,String flag) {
        return outPrescriptionMapper.queryDrugSell(drugsId,flag);
    }

    //检测患者是否购买次药品
    @Override
    public List<KeyValueQueryVo> purchaseMedicine(QueryDTO dto){
        return outPrescriptionMapper.purchaseMedicine(dto);
    }

    //查询用药信息
    @Override
    public IPage<DrugDetailsVo> pageList(Page<DrugDetailsVo> page, QueryDTO dto){
        return outPrescriptionMapper.pageList(page,dto);
    }

    //查询购买该药品的的患者信息
    @Override
    public  List<DrugPatientVo> selectPatientList(String drugsId){
        return outPrescriptionMapper.selectPatientList(drugsId);
    }

    //获取处方单信息
    @Override
    public List<QueryPrescriptionsListVo> queryPrescriptionsList(PatientInfoDto parameter){
        return outPrescriptionMapper.queryPrescriptionsList(parameter);
    }

    //查询是否存在线上处方
    @Override
    public List<WesternMedicinePrescriptionsVo> queryPrescriptionCheckList() {
        return outPrescriptionMapper.queryPrescriptionCheckList();
    }

    //处方单审核
    @Override
    public ResponseData onlinePrescriptionCheck(OnlinePrescriptionCheckDto dto) {
        OutPrescription outPrescription = outPrescriptionMapper.selectOne(Wrappers.<OutPrescription>lambdaQuery().eq(OutPrescription::getPrescriptionNo, dto.getPrescriptionNo()));
        if(!SourceEnum.ONLINE.getValue().equalsIgnoreCase(outPrescription.getSource())){
            return ResponseData.error("不是线上处方!");
        }
        if(!Objects.equals(PrescriptionAuditStatusEnum.AUDIT_WAIT.getValue(), outPrescription.getPrescriptionAuditStatus())){
            return ResponseData.error("该处方已审核!");
        }
        BeanUtils.copyProperties(dto, outPrescription);
        return ResponseData.success(Integer.valueOf(outPrescriptionMapper.updateById(outPrescription)));
    }

    //查询处方信息
    @Override
    public ResponseData<PrescriptionInfoVo> queryPrescriptionInfo(String prescriptionNo) {
        PrescriptionInfoVo prescriptionInfoVo = outPrescriptionMapper.queryPrescriptionInfo(prescriptionNo);
        if(Objects.isNull(prescriptionInfoVo)){
            return ResponseData.error("处方不存在!");
        }
        QueryWrapper<OutPrescriptionDrug> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status",OutpatientDataStatusEnum.NORMAL.getValue());
        queryWrapper.eq("prescription_no",prescriptionNo);
        List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugMapper.selectList(queryWrapper);
        prescriptionInfoVo.setDrugList(outPrescriptionDrugs);
        if(prescriptionInfoVo.getPrescribingDoctorId()!=null){
            SysDoctorDto request = new SysDoctorDto();
            request.setId(prescriptionInfoVo.getPrescribingDoctorId());
            ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(request);
            if(Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()){
                return ResponseData.error("查询开单医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
            }
            SysDoctorIdVo sysDoctorVo = sysDoctorIdVoResponseData.getData();
            prescriptionInfoVo.setPrescribingDoctorAvatar(sysDoctorVo.getAvatar());
            SysDictValueDTO dto = new SysDictValueDTO();
            dto.setType("sys_doctor_title");
            dto.setValue(sysDoctorVo.getDoctorTitle());
            ResponseData<Page<SysDictValueVo>> pageResponseData = sysServiceFeign.sysDictValueById(dto, "1");
            String label = pageResponseData.getData().getRecords().get(0).getLabel();
            prescriptionInfoVo.setPrescribingDoctorTitle(label);
        }
        if(prescriptionInfoVo.getPaymentMethod()!=null){
            prescriptionInfoVo.setPaymentMethodDesc(PaymentMethodEnum.getValueEnum(prescriptionInfoVo.getPaymentMethod()).getDesc());
        }
        BigDecimal amount = outPrescriptionDrugs.stream().map(OutPrescriptionDrug::getTotalDrugAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        prescriptionInfoVo.setAmount(amount);

        return ResponseData.success(prescriptionInfoVo);
    }


    //处方单修改
    @Override
    public int updatePrescription(NetPrescriptionDto dto) {
        return outPrescriptionMapper.updatePrescription(dto);
    }

    //根据医生Id查询处方
    @Override
    public List<QueryPrescriptionsListVo> queryPrescriptionsByDoctorId(PrescriptionsDTO dto) {
        return outPrescriptionMapper.queryPrescriptionsByDoctorId(dto);
    }

    public OutPrescriptionServiceImpl(RocketMQProducer rocketMQProducer) {
        this.rocketMQProducer = rocketMQProducer;
    }

}
