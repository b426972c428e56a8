/*
 * Wraps the injected RocketMQTemplate so callers can send a string payload asynchronously, with a
 * tag, message keys, a send timeout and a delay level.
 */
package com.eltavel.outpatient.web.rocket;

import javax.annotation.Resource;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.apache.rocketmq.spring.support.RocketMQHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;

/**
 * RocketMQ 消息发送
 */
@Component
public class RocketMQProducer {

    @Resource
    private RocketMQTemplate rocketMQTemplate;

    /**
     * 异步发送带标签、业务键的消息，指定超时（毫秒）与延时级别
     */
    public void asyncSendCallbackTimeoutLevel(String topic, String tag, String msg, SendCallback sendCallback,
                                              long timeout, int delayLevel, String keys) {
        // RocketMQ-Spring reads "topic:tag" as topic plus tag, so the tag must not contain a
        // colon. The KEYS header becomes the message keys used for lookup. A delay level of 0
        // sends at once; higher levels pick one of the broker's fixed delay tiers.
        rocketMQTemplate.asyncSend(topic + ":" + tag,
                MessageBuilder.withPayload(msg).setHeader(RocketMQHeaders.KEYS, keys).build(),
                sendCallback, timeout, delayLevel);
    }
}
