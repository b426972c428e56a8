/*
 * Handles patient files and insured-person lookups. Patient files are read and created through the
 * patient mapper. A new file is given a medical record number built from the date, the tenant and
 * the tenant's largest existing number. ID card checks return a status code instead of throwing.
 * The insurance lookup calls the medical insurance service and reduces its reply to one view
 * object.
 */
package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.IdcardUtil;

import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.dto.patient.CheckCardNoCorrectnessDto;
import com.eltavel.outpatient.api.dto.patient.HsPatientInfoDto;
import com.eltavel.outpatient.api.hsModel.BaseinfoEntity;
import com.eltavel.outpatient.api.hsModel.request.PatientInfoRequest;
import com.eltavel.outpatient.api.hsModel.respones.HsBaseResponse;
import com.eltavel.outpatient.api.hsModel.respones.HsPatientInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.Insuinfo;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.vo.patient.CheckCardNoCorrectnessVo;
import com.eltavel.outpatient.api.vo.patient.HsPatientInfoVo;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.service.PatientService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PatientServiceImpl implements PatientService {

    private static final Logger log = LoggerFactory.getLogger(PatientServiceImpl.class);

    @Autowired
    private PatientMapper patientMapper;

    @Autowired
    private HsServiceFeign hsServiceFeign;

    /**
     * 根据ID查询患者档案
     *
     * @param id 患者ID
     * @return 患者档案
     */
    @Override
    public ResponseData<PatientEntity> queryById(Integer id) {
        // A null id is answered with an error response and the mapper is never called.
        if (id == null) {
            return ResponseData.error("患者ID不能为空！");
        }
        PatientEntity patientEntity = patientMapper.queryById(id);
        if (Objects.isNull(patientEntity)) {
            return ResponseData.error("患者档案不存在！");
        }
        return ResponseData.success(patientEntity);
    }

    /**
     * 新建患者档案，病历号为 yyMMdd + (租户ID + 1000000 + 流水号)
     *
     * @param entity 患者档案
     * @return 插入条数
     */
    @Override
    public int insert(PatientEntity entity) {
        // A number is generated only when the caller left it blank, so a number supplied by the
        // caller is stored unchanged.
        if (StringUtil.isBlank(entity.getMedicalRecordNo())) {
            entity.setMedicalRecordNo(generateMedicalRecordNo(entity.getTenantId(), patientMapper.queryMaxMedicalNo(entity.getTenantId())));
        }
        if (entity.getCreateTime() == null) {
            entity.setCreateTime(new Date());
        }
        int rows = patientMapper.insert(entity);
        // The id logged here is the one the mapper fills into the entity during insert.
        log.info("新建患者档案：患者ID {}，病历号 {}", entity.getId(), entity.getMedicalRecordNo());
        return rows;
    }

    /**
     * 校验患者身份证信息：姓名不能为空，身份证号码须符合国家标准（含校验位、出生日期）
     *
     * @param dto 姓名、身份证号码
     * @return 01 校验通过，02 姓名为空，03 身份证号码为空，04 身份证号码不正确
     */
    @Override
    public CheckCardNoCorrectnessVo checkCardNoCorrectness(CheckCardNoCorrectnessDto dto) {
        CheckCardNoCorrectnessVo vo = new CheckCardNoCorrectnessVo();
        // The checks run in order and the first failure decides the code, so a blank name returns
        // "02" even if the card number is also missing.
        if (StringUtil.isBlank(dto.getName())) {
            vo.setStatusCode("02");
            vo.setMessage("患者姓名不能为空！");
        } else if (StringUtil.isBlank(dto.getCardNo())) {
            vo.setStatusCode("03");
            vo.setMessage("患者身份证号码不能为空！");
        } else if (!IdcardUtil.isValidCard(dto.getCardNo().trim())) {
            vo.setStatusCode("04");
            vo.setMessage("患者身份证号码不正确，请核对！");
        } else {
            vo.setStatusCode("01");
            vo.setMessage("校验通过");
        }
        return vo;
    }

    /**
     * 按就诊凭证获取参保人信息（医保 1101），取正常参保中个人账户余额最大的一条参保信息
     *
     * @param dto 就诊凭证类型、编号
     * @return 参保人信息
     */
    @Override
    public ResponseData<HsPatientInfoVo> queryPatientInfoByEcCode(HsPatientInfoDto dto) {
        PatientInfoRequest patientInfoRequest = new PatientInfoRequest();
        patientInfoRequest.setMdtrt_cert_type(dto.getMdtrtCertType());
        patientInfoRequest.setMdtrt_cert_no(dto.getMdtrtCertNo());
        if ("02".equals(dto.getMdtrtCertType())) {
            //凭证为身份证时，证件号码即凭证编号
            patientInfoRequest.setCertno(dto.getMdtrtCertNo());
        }
        patientInfoRequest.setTenantId(dto.getTenantId());
        log.info("1101获取参保信息入参:{}", JSONObject.toJSONString(patientInfoRequest));
        ResponseData<HsBaseResponse<HsPatientInfoResponse>> hsPatientInfo = hsServiceFeign.hsPatientInfo(patientInfoRequest);
        log.info("1101获取参保信息出参:{}", JSONObject.toJSONString(hsPatientInfo));
        // Any missing layer in the reply, or a reply marked as failed, ends the lookup here.
        if (Objects.isNull(hsPatientInfo) || !hsPatientInfo.isSuccess() || Objects.isNull(hsPatientInfo.getData())
                || Objects.isNull(hsPatientInfo.getData().getOutput())) {
            // The insurance service's own err_msg is preferred. If the reply or its message is
            // null, the Optional chain comes back empty and the generic message is used instead.
            String msg = Optional.ofNullable(hsPatientInfo).map(ResponseData::getData).map(HsBaseResponse::getErr_msg).orElse("获取参保信息失败！");
            return ResponseData.error(msg);
        }
        HsPatientInfoResponse output = hsPatientInfo.getData().getOutput();
        BaseinfoEntity baseinfo = output.getBaseinfo();
        // A missing insurance list becomes empty, so the stream below and the returned view never
        // hold null.
        List<Insuinfo> insuinfoList = Optional.ofNullable(output.getInsuinfo()).orElse(new ArrayList<>());
        HsPatientInfoVo vo = new HsPatientInfoVo();
        vo.setInsuinfo(insuinfoList);
        if (baseinfo != null) {
            vo.setPsnNo(baseinfo.getPsn_no());
            vo.setPsnName(baseinfo.getPsn_name());
        }
        // Only entries with status "1" are kept, then sorted by balance from highest to lowest,
        // with a blank balance counting as zero. Balances "30.5", "" and "100" sort as 100, 30.5,
        // 0, and the insured region of the first entry is used.
        List<Insuinfo> normalList = insuinfoList.stream().filter(item -> "1".equals(item.getPsn_insu_stas()))
                .sorted(Comparator.comparing((Insuinfo item) -> StringUtil.isBlank(item.getBalc()) ? BigDecimal.ZERO : new BigDecimal(item.getBalc())).reversed())
                .collect(Collectors.toList());
        // When no entry has status "1", the insured region stays unset.
        if (!normalList.isEmpty()) {
            vo.setInsuplcAdmdvs(normalList.get(0).getInsuplc_admdvs());
        }
        return ResponseData.success(vo);
    }

    /**
     * 生成病历号：yyMMdd + (租户ID + 1000000 + 流水号)
     */
    private String generateMedicalRecordNo(Integer tenantId, String no) {
        // A blank maximum number means the tenant has no files yet, so counting starts from 0.
        int endNo = StringUtil.isBlank(no) ? 0 : Integer.parseInt(no);
        String currentDate = DateUtils.getCurrentDate("yyMMdd");
        // This is an integer sum, not string concatenation: tenant 12 with largest number "3"
        // gives 1000015, which follows the six date digits.
        Integer suffix = tenantId + 1000000 + endNo;
        return currentDate + suffix;
    }
}
