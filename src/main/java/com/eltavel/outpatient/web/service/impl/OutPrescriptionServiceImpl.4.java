package com.eltavel.outpatient.web.service.impl;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.OutPrescriptionRecordEnum;
import com.eltavel.outpatient.api.enums.PrescriptionClassifyTypeEnum;
import com.eltavel.outpatient.api.enums.RationalDrugUseEnum;
import com.eltavel.outpatient.api.enums.YesNoEnum;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.util.HttpUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.AdviceVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.CheckInputVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DataInfo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.DataListInfo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.PatientVo;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseResponse;
import com.eltavel.outpatient.api.vo.thirdUseDrugVerify.RationDrugUseVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.RabbitMqUtils;
import com.eltavel.outpatient.web.service.OutPrescriptionDrugService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class OutPrescriptionServiceImpl implements OutPrescriptionService {

	private static Logger log = LoggerFactory.getLogger(OutPrescriptionServiceImpl.class);

	@Autowired
	private OutPrescriptionMapper outPrescriptionMapper;
	@Autowired
	private AdmissionMapper admissionMapper;
	@Autowired
	private OutOrderMapper outOrderMapper;
	@Autowired
	private OutPrescriptionDrugService outPrescriptionDrugService;
	@Value("${remote.rationalDrugUseUrl}")
	private String rationalDrugUseUrl;
	@Autowired
	private RabbitTemplate rabbitTemplate;
	@Value("${remote.invokeFlag}")
	private boolean invokeFlag;

	@Value("${remote.wechatPushUrl}")
	private String wechatPushUrl;

	/**
	 * 退款回退处方库存
	 *
	 * @param tenantId    租户id
	 * @param orderList   订单集合
	 */
	@Override
	@Transactional(rollbackFor = {Exception.class}, isolation = Isolation.READ_COMMITTED)
	public ResponseData<String> returnOfDrugInventoryQuantity(Integer tenantId, List<OutOrder> orderList, String operatorName, Integer operatorId) {
		//过滤订单关联的处方
		List<String> prescriptionNoList = orderList.stream().filter(x -> StringUtils.isNotEmpty(x.getPrescriptionNo())).map(OutOrder::getPrescriptionNo).collect(Collectors.toList());

		//查询订单关联的处方
		QueryWrapper<OutPrescription> query = new QueryWrapper<>();
		query.eq("tenant_id", tenantId);
		query.in("prescription_no", prescriptionNoList);
		List<OutPrescription> prescriptionList = outPrescriptionMapper.selectList(query);
		if (CollectionUtils.isEmpty(prescriptionList)) {
			return ResponseData.error("查询不到处方！");
		}

		//查询处方关联的药品
		List<OutPrescriptionDrug> outPrescriptionDrugs = outPrescriptionDrugService.queryPrescriptionDrugsByPresNoList(tenantId, prescriptionNoList);
		if (CollectionUtils.isEmpty(outPrescriptionDrugs)) {
			return ResponseData.error("未查询到处方药品信息");
		}

		//查询处方关联的门诊记录
		List<String> outpatientNoList = orderList.stream().filter(x -> StringUtils.isNotEmpty(x.getOutpatientNo())).map(OutOrder::getOutpatientNo).distinct().collect(Collectors.toList());
		QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
		queryAdmissionEntity.in("outpatient_no", outpatientNoList);
		List<AdmissionEntity> admissionEntityList = admissionMapper.selectList(queryAdmissionEntity);
		if (CollectionUtils.isEmpty(admissionEntityList)) {
			return ResponseData.error("就诊信息查询失败！");
		}
		Map<String, AdmissionEntity> admissionEntityMap = admissionEntityList.stream().collect(Collectors.toMap(AdmissionEntity::getOutpatientNo, Function.identity()));

		Map<String, List<OutPrescriptionDrug>> drugMap = outPrescriptionDrugs.stream().collect(Collectors.groupingBy(OutPrescriptionDrug::getPrescriptionNo));

		for (OutPrescription outPrescription : prescriptionList) {
			//判断订单关联处方是否存在库存单号
			if (StringUtils.isNotEmpty(outPrescription.getLnventoryNumber())) {
				List<OutPrescriptionDrug> outPrescriptionDrugs1 = drugMap.get(outPrescription.getPrescriptionNo());
				AdmissionEntity admissionEntity = admissionEntityMap.get(outPrescription.getOutpatientNo());
				ResponseData<String> stringResponseData = outPrescriptionDrugService.sysDrugPharmacyOutUpdateStatus(outPrescription.getLnventoryNumber(), outPrescriptionDrugs1.get(0).getPharmacyId(), "3", tenantId);
				if (!stringResponseData.isSuccess()) {
					return stringResponseData;
				}
				log.debug("退款回退处方药品库存 prescriptionNo:{}-->退款回退药品库存结束", outPrescription.getPrescriptionNo());
				//处方操作流程表新增 处方撤销记录
				insertOutPrescriptionRecord(outPrescription.getPrescriptionNo(), OutPrescriptionRecordEnum.WITHDRAWAL_OF_MEDICATION, tenantId, operatorName, operatorId);
				log.info("====合理用药处方作废=订单退费===param1:{},param2:{},param3:{}", JSON.toJSONString(outPrescription), JSON.toJSONString(outPrescriptionDrugs), JSON.toJSONString(admissionEntity));
				// 合理用药 退款处方作废
				deleteRationDrugUse(outPrescription, outPrescriptionDrugs, admissionEntity);
			}

		}
		return ResponseData.success("退款回退药品库存完成!");
	}

	/**
	 * 保存处方【合理用药】
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public ResponseData<RationDrugUseVo> savePrescription(SavePrescriptionDto parameter) {

		log.info("保存处方-->传入参数：{}", JSON.toJSONString(parameter));
		parameter.setNanhuaType(0);

		// 虚拟处方
		String isVirtual = parameter.getIsVirtual();
		if ("Y".equals(isVirtual)) {
			parameter.setPrescriptionClassifyType(3);
		}

		//查询门诊记录
		QueryWrapper<AdmissionEntity> queryAdmissionEntity = new QueryWrapper<>();
		queryAdmissionEntity.eq("outpatient_no", parameter.getOutpatientNo());
		AdmissionEntity admissionEntity = admissionMapper.selectOne(queryAdmissionEntity);
		log.info("保存处方-->查询门诊记录:{}", JSON.toJSONString(admissionEntity));

		if (ObjectUtils.isEmpty(admissionEntity)) {
			throw new RunDisplayException("门诊记录查询失败");
		}
		//当前处方是自备药
		Boolean inventoryFlag = Boolean.TRUE;
		if (PrescriptionClassifyTypeEnum.ONESELF.getValue().equals(parameter.getPrescriptionClassifyType())) {
			//自备药不允许查询库存
			inventoryFlag = Boolean.FALSE;
		}
		//组合数据
		obtainingDrugInformation(parameter, inventoryFlag);
		//组合合理用药接口入参 请求参数
		ResponseData<String> stringResponseData = buildPrescriptionParameter(parameter, admissionEntity);

		if (!ResponseData.ResponseEnum.SUCCESS.getCode().equals(stringResponseData.getCode())) {
			log.info("合理用药接口参数组装失败:{}", stringResponseData);
			return ResponseData.error(stringResponseData.getCode(), stringResponseData.getMsg());
		}
		//合理用药接口
		if (RationalDrugUseEnum.CHECK.getValue().equals(parameter.getTag())) {
			ResponseData<RationDrugUseVo> responseData = rationalDrugUse(stringResponseData.getData(), parameter.getTag());
			if (!responseData.isSuccess()) {
				return responseData;
			}
		}

		//根据处方类型自动拆分处方
		Map<String, List<SavePrescriptionDrugsDto>> groupedByType = parameter.getDrugList().stream()
				.collect(Collectors.groupingBy(SavePrescriptionDrugsDto::getDrugsType));
		boolean isFirst = true;
		for (Map.Entry<String, List<SavePrescriptionDrugsDto>> entry : groupedByType.entrySet()) {
			parameter.setDrugList(entry.getValue());
			if(isFirst&&!StringUtils.isEmpty(parameter.getPrescriptionNo())){
				updatePrescription(entry.getKey(),parameter,admissionEntity);
			}else {
				insertPrescription(entry.getKey(),parameter,admissionEntity);
			}
			isFirst=false;

		}
		//合理用药接口
		String submitData = buildSubmitParameter(parameter, stringResponseData.getData(), RationalDrugUseEnum.SUBMIT.getValue());
		ResponseData<RationDrugUseVo> responseData = rationalDrugUse(submitData, parameter.getTag());

		if (responseData.isSuccess()) {
			String rationalCode = responseData.getData().getData();
			rationalCode = StringUtil.isEmpty(rationalCode)?"-1":rationalCode;
			outPrescriptionMapper.updateRationCodeById(parameter.getPrescriptionNo(), YesNoEnum.YES.getValue(), rationalCode);

			if (invokeFlag) {
				//超时未支付发送mq
				RabbitMqUtils.sendPrescriptionTimeoutAndUnpaid(rabbitTemplate, JSON.toJSONString(parameter));
			}

            //发送门诊通知
            if(!"5".equals(parameter.getSource())&&!"4".equals(parameter.getSource())){
				pushWeChatMessage(parameter,admissionEntity);
			}
			return ResponseData.success(parameter.getPrescriptionNo());
		} else {
			log.error("合理用药提交失败:{}", responseData);
		}
		return ResponseData.success(parameter.getPrescriptionNo());

	}
	@Override
	public ResponseData updateExamineStatus(OutPrescription parameter){
		String prescriptionNo = parameter.getPrescriptionNo();
		Integer examineStatus = parameter.getExamineStatus();
		if(StringUtils.isBlank(prescriptionNo)||examineStatus==null){
			return ResponseData.error("必填参数缺失！");
		}
		int update = outPrescriptionMapper.update(parameter, Wrappers.<OutPrescription>lambdaUpdate()
				.eq(OutPrescription::getPrescriptionNo, prescriptionNo));
		if(update==0){
			return ResponseData.error("无可更新处方！");
		}
		return ResponseData.success();
	}
	private void pushWeChatMessage(SavePrescriptionDto parameter,AdmissionEntity admissionEntity){
		try {
			LambdaQueryWrapper<OutOrder> outOrderLambdaQueryWrapper=new LambdaQueryWrapper<>();
			outOrderLambdaQueryWrapper.eq(OutOrder::getPrescriptionNo,parameter.getPrescriptionNo())
					.eq(OutOrder::getStatus,1).last("limit 1")
					.ne("2".equals(admissionEntity.getSource()),OutOrder::getSource,2);
			OutOrder outOrder = outOrderMapper.selectOne(outOrderLambdaQueryWrapper);
			if(Objects.isNull(outOrder)){
				return;
			}

			JSONObject sonJson=new JSONObject();
			sonJson.put("orderNo",outOrder.getOrderNo());
			sonJson.put("patientName",admissionEntity.getPatientName());
			sonJson.put("patientId",admissionEntity.getPatientId());
			switch (outOrder.getOrderType()){
				case "10":
					sonJson.put("orderType","挂号");break;
				case "20":
					sonJson.put("orderType","西药处方");break;
				case "30":
					sonJson.put("orderType","中药处方");break;
				case "40":
					sonJson.put("orderType","中成药处方");break;
				case "50":
					sonJson.put("orderType","检验费");break;
				case "51":
					sonJson.put("orderType","检查费");break;
				case "53":
					sonJson.put("orderType","治疗费");break;
				case "54":
					sonJson.put("orderType","手术费");break;
				default:
					sonJson.put("orderType","医疗费用");
			}
			sonJson.put("orderDate",outOrder.getCreateTime());
			sonJson.put("amount",outOrder.getAmount().setScale(2, RoundingMode.HALF_UP));
			JSONObject totalJson=new JSONObject();
			totalJson.put("cardNo",admissionEntity.getPatientCardNo());
			totalJson.put("jsonString",JSONObject.toJSONString(sonJson));
			totalJson.put("type","mzjf");
			log.info("推送门诊缴费通知"+JSONObject.toJSONString(totalJson)+"__"+wechatPushUrl);
			String post = HttpUtil.post(wechatPushUrl, JSONObject.toJSONString(totalJson));
			log.info("推送门诊缴费返回"+JSONObject.toJSONString(post));
		}catch (Exception e){
			e.printStackTrace();
		}
    }

	/**
	 * 提交合理用药传参数 组装方法
	 */
	private String buildSubmitParameter(SavePrescriptionDto parameter, String data, String tag) {
		parameter.setTag(tag);
		CheckInputVo checkInputVo = JSON.parseObject(data, CheckInputVo.class);
		//请求类型
		checkInputVo.setTAG(parameter.getTag());
		List<AdviceVo> advices = checkInputVo.getAdvices();
		for (AdviceVo advice : advices) {
			advice.setPRES_ID(parameter.getPrescriptionNo());
			advice.setPRES_SEQ_ID(parameter.getPrescriptionNo());
			advice.setPK_ORDER_NO(parameter.getPrescriptionNo());
		}
		PatientVo patientVo = checkInputVo.getPatient();
		patientVo.setPATIENT_PRES_ID(parameter.getPrescriptionNo());

		checkInputVo.setAdvices(advices);
		checkInputVo.setPatient(patientVo);
		String submitData = JSON.toJSONString(checkInputVo);
		return submitData;
	}

	/**
	 * 合理用药接口 请求与返回组装方法
	 */
	private ResponseData<RationDrugUseVo> rationalDrugUse(String data, String tag) {
		try {
			RationDrugUseVo rationDrugUseVo = new RationDrugUseVo();
			log.info("合理用药入参 url:{},data:{}", rationalDrugUseUrl, JSON.toJSON(data));
			String responseStr = HttpUtils.post(rationalDrugUseUrl, data);
			log.info("合理用药出参:{}", responseStr);

			if (RationalDrugUseEnum.CHECK.getValue().equals(tag)) {
				RationDrugUseResponse<DataInfo> rationDrugUseResponse = JSON.parseObject(responseStr, new TypeReference<RationDrugUseResponse<DataInfo>>() {
				});
				if (!rationDrugUseResponse.isFlag()) {
					return ResponseData.error("合理用药审核失败");
				}
				List<DataListInfo> list = rationDrugUseResponse.getData().getList();
				//返回list有空问题   CHECK_INFO_LIST: null
				List<DataListInfo> dataListInfoList = new ArrayList<>();
				list.forEach(dataListInfo -> {
					if (!CollectionUtils.isEmpty(dataListInfo.getCheck_info_list())) {
						dataListInfoList.add(dataListInfo);
					}
				});
				if (!CollectionUtils.isEmpty(dataListInfoList)) {
					rationDrugUseVo.setDataListInfoList(dataListInfoList);
					return new ResponseData(ResponseData.ResponseEnum.BAD_REQUEST.getCode(), "合理用药审核不通过", rationDrugUseVo);
				}
				return ResponseData.success("合理用药审核成功");
			} else if (RationalDrugUseEnum.SUBMIT.getValue().equals(tag)) {
				RationDrugUseResponse<String> rationDrugUseResponse = JSON.parseObject(responseStr, new TypeReference<RationDrugUseResponse<String>>() {
				});
				if (!rationDrugUseResponse.isFlag()) {
					log.error("合理用药提交失败:{}", responseStr);
					return ResponseData.error(responseStr);
				}
				rationDrugUseVo.setData(rationDrugUseResponse.getData());
				return ResponseData.success(rationDrugUseVo);
			}
		} catch (Exception e) {
			log.error("合理用药调用异常:{}", e.getMessage());
			return ResponseData.error(e.getMessage());
		}
		return ResponseData.success();
	}

}
