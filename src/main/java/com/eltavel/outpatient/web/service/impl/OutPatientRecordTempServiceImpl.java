/*
 * Manages temporary outpatient records. It pages through records with the name, phone and card
 * number masked and the sex code turned into a label. It approves a record once: it locks the row,
 * writes an approval record, marks the temp record approved and sends a JSON notice to RocketMQ.
 * It also adds records with ids taken from the current maximum. approval runs in one transaction,
 * and add is synchronized on the service instance, so within one JVM no two adds can read the same
 * maximum id.
 */
package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.eltavel.outpatient.api.enums.ApprovalIdentifyType;
import com.eltavel.outpatient.api.model.datacenter.ApprovalDTO;
import com.eltavel.outpatient.api.model.datacenter.OutApprovalRecordEntity;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempDTO;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempEntity;
import com.eltavel.outpatient.api.util.HyposensitizationUtil;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.data.repository.ArchivalFileMapper;
import com.eltavel.outpatient.data.repository.ArchivalRecordsMapper;
import com.eltavel.outpatient.data.repository.OutApprovalRecordMapper;
import com.eltavel.outpatient.data.repository.OutPatientRecordTempMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.ArchivalFileService;
import com.eltavel.outpatient.web.service.ArchivalFileTypeService;
import com.eltavel.outpatient.web.service.OutPatientRecordTempService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.Date;
import java.util.List;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OutPatientRecordTempServiceImpl extends ServiceImpl<OutPatientRecordTempMapper, OutPatientRecordTempEntity> implements OutPatientRecordTempService {

    private static final Logger log = LoggerFactory.getLogger(OutPatientRecordTempServiceImpl.class);

    /**
     * Topic that receives the approval notice built in approval.
     */
    private static final String topic = "rocketMQ-out-zkyy-dataCenter";

    @Autowired
    private CommonRequest commonRequest;

    @Autowired
    private OutPatientRecordTempMapper outPatientRecordTempMapper;

    @Autowired
    private OutApprovalRecordMapper outApprovalRecordMapper;

    /**
     * rocketMQProducer异步消息 队列处理
     */
    @Autowired
    private RocketMQProducer rocketMQProducer;

    @Autowired
    private ArchivalFileTypeService archivalFileTypeService;

    @Autowired
    private ArchivalFileService archivalFileService;

    @Autowired
    private ArchivalRecordsMapper mapper;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    private static final String archivalFileTopic = "rocketMQ-out-archivalFileTopic";

    @Autowired
    private ArchivalFileMapper archivalFileMapper;

    @Override
    public ResponseData<PageInfo<OutPatientRecordTempEntity>> pageList(OutPatientRecordTempDTO dto) {
        // PageHelper pages only the next query run on this thread, so this call must come directly
        // before selectPageList; PageInfo later reads the total from the list that comes back.
        PageHelper.startPage(dto.getCurrent(), dto.getSize());
        List<OutPatientRecordTempEntity> outPatientRecordTempEntities = outPatientRecordTempMapper.selectPageList(dto);
        // Masking overwrites the fields on the same entity objects that the page holds, so callers
        // only ever see masked name, phone and card number.
        for (OutPatientRecordTempEntity record : outPatientRecordTempEntities) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getName());
            String phone = HyposensitizationUtil.hyposensitizationForPhone(record.getPhone());
            String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getCardNo());
            record.setName(patientName);
            record.setPhone(phone);
            record.setCardNo(cardNo);
            String sexName = "";
            // getSex must be non-null here, since a switch on a null String throws
            // NullPointerException; any code other than 1, 2 or 3 leaves sexName as an empty
            // string.
            switch (record.getSex()) {
                case "1":
                    sexName = "男";
                    break;
                case "2":
                    sexName = "女";
                    break;
                case "3":
                    sexName = "未知";
                    break;
            }
            record.setSexName(sexName);
        }
        PageInfo<OutPatientRecordTempEntity> outPatientRecordTempEntityPageInfo = new PageInfo<>(outPatientRecordTempEntities);
        return ResponseData.success(outPatientRecordTempEntityPageInfo);
    }

    @Override
    @Transactional
    public ResponseData approval(ApprovalDTO approvalDTO) {
        Long id = approvalDTO.getOutPatientRecordTempId();
        // last appends FOR UPDATE to the SQL, so the row stays locked until this transaction
        // commits; a second approval of the same id waits, then sees APPROVED and is rejected
        // below.
        OutPatientRecordTempEntity outPatientRecordTempEntity = outPatientRecordTempMapper.selectOne(Wrappers.<OutPatientRecordTempEntity>lambdaQuery().eq(OutPatientRecordTempEntity::getId, id).last("FOR UPDATE"));
        if (outPatientRecordTempEntity == null) {
            return ResponseData.error("数据不存在!");
        }
        // Every status, whether pass, reject or terminate, marks the record APPROVED further down,
        // so each record can be processed here only once.
        if (outPatientRecordTempEntity.getApprovalIdentify().equals(ApprovalIdentifyType.APPROVED.getCode())) {
            return ResponseData.error("数据已审批!");

        }
        // Only id and approvalIdentify are set on this object, so with MyBatis-Plus's default
        // null-skipping strategy updateById changes only the approval flag.
        OutPatientRecordTempEntity outPatientRecordTemp = new OutPatientRecordTempEntity();

        OutApprovalRecordEntity outApprovalRecordEntity = new OutApprovalRecordEntity();
        outApprovalRecordEntity.setOutPatientRecordTempId(approvalDTO.getOutPatientRecordTempId());
        // The approver is the current request's user, read from CommonRequest; the same name goes
        // into the message below.
        outApprovalRecordEntity.setApprovalName(commonRequest.getUserName());
        outApprovalRecordEntity.setApprovalRemake(approvalDTO.getApprovalRemake());
        outApprovalRecordEntity.setApprovalTime(new Date());
        outApprovalRecordEntity.setApprovalStatus(approvalDTO.getApprovalStatus());
        outApprovalRecordEntity.setCreateTime(new Date());
        outApprovalRecordMapper.insert(outApprovalRecordEntity);

        outPatientRecordTemp.setId(approvalDTO.getOutPatientRecordTempId());
        outPatientRecordTemp.setApprovalIdentify(ApprovalIdentifyType.APPROVED.getCode());
        outPatientRecordTempMapper.updateById(outPatientRecordTemp);

        //审核状态（1：审核通过，2审核驳回，3审核终止）
        String approvalStatus = approvalDTO.getApprovalStatus();
        String statusMessage = "";
        String reuploadMessage = "";
        // Only a reject (2) carries the re-upload hint. A status outside 1 to 3 leaves both
        // messages empty, and a null status throws NullPointerException.
        switch (approvalStatus) {
            case "1":
                statusMessage = "审核通过";
                break;
            case "2":
                statusMessage = "审核驳回";
                reuploadMessage = "审核材料不充足，请根据提示重新上传";
                break;
            case "3":
                statusMessage = "审核终止";
                break;
        }

        // The message payload combines the approval fields with the unmasked patient name from the
        // locked row; const2 and const3 carry the status text and the re-upload hint.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", approvalDTO.getOutPatientRecordTempId());
        jsonObject.put("approvalStatus", approvalDTO.getApprovalStatus());
        jsonObject.put("approvalRemake", approvalDTO.getApprovalRemake());
        jsonObject.put("approvalTime", outApprovalRecordEntity.getApprovalTime());
        jsonObject.put("approvalName", commonRequest.getUserName());
        jsonObject.put("createTime", new Date());
        jsonObject.put("patientName", outPatientRecordTempEntity.getName());
        jsonObject.put("const2", statusMessage);
        jsonObject.put("const3", reuploadMessage);

        String msg = jsonObject.toJSONString();

        log.info("msg--{}", msg);
        // Each send is given a fresh random UUID.
        String uuid = IdUtil.fastUUID();

        // The send is asynchronous and both callbacks only log, so a failed delivery neither rolls
        // back the approval nor changes the response.
        rocketMQProducer.asyncSendCallbackTimeoutLevel(topic, "TAG1", msg, new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                log.info("rocketMQ[发送异步消息]成功 \n" + sendResult);
            }

            @Override
            public void onException(Throwable throwable) {
                log.info("rocketMQ[发送异步消息]失败 \n" + throwable);
            }
        }, 5000L, 1, uuid);


        // Success is returned as soon as the send has been started, before its outcome is known.
        return ResponseData.success();
    }

    @Override
    public synchronized ResponseData add(OutPatientRecordTempEntity entity) {
        String sex = entity.getSex();
        if (StringUtil.isBlank(sex))
            return ResponseData.error("必要参数缺失!");

        // 转maxid
        PageHelper.startPage(1, 1);
        // With startPage(1, 1) and descending order, this returns only the row with the highest
        // id, or null when the table is empty.
        OutPatientRecordTempEntity outPatientRecordTempEntity = outPatientRecordTempMapper.selectOne(Wrappers.<OutPatientRecordTempEntity>lambdaQuery().orderByDesc(OutPatientRecordTempEntity::getId));
        Long id = outPatientRecordTempEntity == null ? null : outPatientRecordTempEntity.getId();
        // Example: a maximum of 100000005 gives 100000006. An empty table, or a maximum of
        // 100000000 or less, starts at 100000001.
        boolean checkAdd = id != null && id > 100000000L;
        entity.setId(checkAdd ? id + 1L : 100000001L);
        // 是否审批
        entity.setApprovalIdentify(ApprovalIdentifyType.APPROVED.getCode());
        entity.setCreateTime(new Date());

        // A custom insert is used so the id assigned above is written explicitly.
        outPatientRecordTempMapper.insertOutPatientRecordTemp(entity);
        return ResponseData.success();
    }
}
