/*
 * Consumes three kinds of RocketMQ messages and writes them into outpatient data. Visit records
 * (TAG1) are inserted or updated by id in the temp record table. Patient profiles (TAG2) are
 * updated or inserted, then sent on to another topic. H5 booking messages are passed to
 * AdmissionService.registration. The listeners are non-static inner classes, so they share the
 * outer instance's injected mappers, service and producer. Each one limits redelivery to one retry
 * in prepareStart.
 */
package com.eltavel.outpatient.web.rocket;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.dto.admission.QuickTreatementDto;
import com.eltavel.outpatient.api.enums.ApprovalIdentifyType;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.StringPinyinUtil;
import com.eltavel.outpatient.data.repository.OutPatientRecordTempMapper;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.web.service.AdmissionService;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.apache.rocketmq.spring.core.RocketMQPushConsumerLifecycleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
// 三个监听器是内部类，组件扫描不收，由此注册（外部类实例经构造器注入）
@Import({RocketMQConsumer.ConsumerSend.class, RocketMQConsumer.ConsumerSendPatient.class, RocketMQConsumer.ConsumerAdmissionSend.class})
public class RocketMQConsumer {
    private static final Logger log = LoggerFactory.getLogger(RocketMQConsumer.class);
    private static final Logger logger = LoggerFactory.getLogger(RocketMQConsumer.class);
    @Autowired
    private OutPatientRecordTempMapper outPatientRecordTempMapper;

    @Autowired
    private AdmissionService admissionService;
    // Topic that each saved patient profile is sent to with tag TAG3, wrapped in a one-element
    // JSON array.
    private final static String patientTopic = "rocketMQ-out-patientTopic";
    @Autowired
    private PatientMapper patientMapper;
    @Autowired
    private RocketMQProducer rocketMQProducer;
    // Listens only to TAG1 on the His topic, in its own consumer group; each body is one visit
    // record as a JSON object.
    @Service
    @RocketMQMessageListener(topic = "rocketMQ-out-zkyy-His", selectorExpression = "TAG1", consumerGroup = "zkyy-out-consumer-group")
    public class ConsumerSend implements RocketMQListener<MessageExt>, RocketMQPushConsumerLifecycleListener {
        private Set<String> processedKeys = new HashSet<>();

        @Override
        public void onMessage(MessageExt message) {
            String body = new String(message.getBody(), StandardCharsets.UTF_8);
            logger.info("接收【数据中台】患者就诊信息" + body);
            String msgId = message.getMsgId();
            // The body is parsed twice: this generic object supplies id and userId, while the
            // typed entity below supplies every other column.
            JSONObject jsonObject = JSONObject.parseObject(body);
            OutPatientRecordTempEntity outPatientRecordTemp = JSON.parseObject(body, OutPatientRecordTempEntity.class);
            Long id = jsonObject.getLong("id");
            logger.info("id"+id);
            // The id always comes from the raw JSON, so the row key matches what the sender gave.
            outPatientRecordTemp.setId(id);
            // The existing row decides the path: none means insert with createTime, and one found
            // means update with updateTime.
            OutPatientRecordTempEntity outPatientRecordTempEntity = outPatientRecordTempMapper.selectById(id);
            // Set on both paths, so a record that is sent again goes back to the not-approved
            // state.
            outPatientRecordTemp.setApprovalIdentify(ApprovalIdentifyType.NO_APPROVE.getCode());
            if (Objects.isNull(outPatientRecordTempEntity)) {
                outPatientRecordTemp.setCreateTime(new Date());
                // userId is copied from the raw JSON only when the row is new.
                outPatientRecordTemp.setUserId(jsonObject.getString("userId"));
                logger.info("wqwwqqw1"+JSONObject.toJSONString(outPatientRecordTemp));
                outPatientRecordTempMapper.insertOutPatientRecordTemp(outPatientRecordTemp);
            } else {
                outPatientRecordTemp.setUpdateTime(new Date());
                logger.info("wqwwqqw2"+JSONObject.toJSONString(outPatientRecordTemp));
                outPatientRecordTempMapper.updateById(outPatientRecordTemp);
            }
        }

        /**
         * With max reconsume set to 1, a message whose onMessage throws is redelivered at most
         * once more.
         */
        @Override
        public void prepareStart(DefaultMQPushConsumer defaultMQPushConsumer) {
            //设置消费端最大重试次数
            defaultMQPushConsumer.setMaxReconsumeTimes(1);
            defaultMQPushConsumer.setInstanceName("患者就诊信息");
        }
    }

    // Handles TAG2 on the same His topic under a different consumer group; each body is one
    // patient profile.
    @Service
    @RocketMQMessageListener(topic = "rocketMQ-out-zkyy-His", selectorExpression = "TAG2", consumerGroup = "zkyy-out-consumer-group33")
    public class ConsumerSendPatient implements RocketMQListener<MessageExt>, RocketMQPushConsumerLifecycleListener {
        private Set<String> processedKeys = new HashSet<>();

        @Override
        public synchronized void onMessage(MessageExt message) {
            String body = new String(message.getBody(), StandardCharsets.UTF_8);
            logger.info("接收【数据中台】患者档案信息" + body);
            String msgId = message.getMsgId();
            PatientEntity patientEntity = JSON.parseObject(body, PatientEntity.class);
            Integer pId = patientEntity.getId();
            // A non-null id means an existing patient: update it, then reload the full row so the
            // outgoing message carries every stored column.
            if (pId != null) {
                patientMapper.updateById(patientEntity);
                patientEntity =patientMapper.selectById(pId);
            }else{
                // New patients are always put in tenant 1, and their medical record number is
                // built from that tenant's current maximum.
                patientEntity.setTenantId(1);
                patientEntity.setMedicalRecordNo(generateMedicalRecordNo(patientEntity.getTenantId(), patientMapper.queryMaxMedicalNo(patientEntity.getTenantId())));
                patientEntity.setNamePinyin(StringPinyinUtil.toFirstChar(patientEntity.getName()));
                patientMapper.insert(patientEntity);
            }
            // A fresh UUID goes with each send as its last argument.
            String uuid = IdUtil.fastUUID();
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(patientEntity);
            jsonObject.put("id", patientEntity.getId());
            // userId is read from the incoming body, not the entity, and flag is fixed to "H5"
            // before the record is wrapped.
            jsonObject.put("userId", JSONObject.parseObject(body).getString("userId"));
            jsonObject.put("flag", "H5");
            jsonObject.put("id", patientEntity.getId());
            JSONArray array = new JSONArray();
            array.add(jsonObject);
            String msg = JSON.toJSONString(array);
            // The send is asynchronous and both callbacks only log. A failed send is not retried
            // here, and onMessage returns normally, so the consumed message still counts as
            // handled.
            rocketMQProducer.asyncSendCallbackTimeoutLevel(patientTopic, "TAG3", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    log.info("rocketMQ[发送异步-归档信息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    log.info("rocketMQ[发送异步-归档信息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);
        }

        @Override
        public void prepareStart(DefaultMQPushConsumer defaultMQPushConsumer) {
            //设置消费端最大重试次数
            defaultMQPushConsumer.setMaxReconsumeTimes(1);
            defaultMQPushConsumer.setInstanceName("患者档案信息");
        }
    }


    // Reads TAG2 from the admission topic and passes each booking to registration, with the tenant
    // always forced to 1.
    @Service
    @RocketMQMessageListener(topic = "rocketMQ-out-zkyy-admission", selectorExpression = "TAG2", consumerGroup = "zkyy-out-consumer-group2")
    public class ConsumerAdmissionSend implements RocketMQListener<MessageExt>, RocketMQPushConsumerLifecycleListener {
        private Set<String> processedKeys = new HashSet<>();

        @Override
        public void onMessage(MessageExt message) {
            String body = new String(message.getBody(), StandardCharsets.UTF_8);
            logger.info("接收【数据中台】H5预约挂号信息" + body);
            String msgId = message.getMsgId();
            QuickTreatementDto quickTreatementDto = JSON.parseObject(body, QuickTreatementDto.class);
            quickTreatementDto.setTenantId(1);
            admissionService.registration(quickTreatementDto);
        }

        @Override
        public void prepareStart(DefaultMQPushConsumer defaultMQPushConsumer) {
            //设置消费端最大重试次数
            defaultMQPushConsumer.setMaxReconsumeTimes(1);
            defaultMQPushConsumer.setInstanceName("门诊消费者");
        }
    }

    // Builds a number as the yyMMdd date followed by tenantId + 1000000 + current maximum. Tenant
    // 1 with maximum "25" gives suffix 1000026. A null maximum counts as 0, giving 1000001. A
    // non-numeric maximum makes parseInt throw.
    private String generateMedicalRecordNo(Integer tenantId, String no) {
        Integer endNo;
        if (Objects.isNull(no)){
            endNo=0;
        }else {
            endNo=  Integer.parseInt(no);
        }
        String currentDate = DateUtils.getCurrentDate("yyMMdd");
        // This is integer addition before concatenation, so the suffix is a sum, not the three
        // values placed side by side.
        Integer suffix = tenantId + 1000000 + endNo;
        return currentDate + suffix;
    }
}
