/*
 * Declares three RabbitMQ queues as Spring beans so they exist on the broker, and gives static
 * helpers that send a string to each queue by name through a RabbitTemplate the caller supplies.
 * The two-argument convertAndSend publishes to the template's default exchange with the queue name
 * as routing key. The message reaches the queue directly only while that exchange is the broker's
 * default one.
 */
package com.eltavel.outpatient.web.mvc.utils;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ 超时消息发送，队列在此声明
 */
@Configuration
public class RabbitMqUtils {

    /**
     * 门诊归档超时
     */
    public static final String OUTPATIENT_ARCHIVING_TIMEOUT_QUEUE = "outpatient.archiving.timeout";

    /**
     * 订单超时未支付
     */
    public static final String ORDER_TIMEOUT_UNPAID_QUEUE = "outpatient.order.timeout.unpaid";

    /**
     * 处方超时未支付
     */
    public static final String PRESCRIPTION_TIMEOUT_UNPAID_QUEUE = "outpatient.prescription.timeout.unpaid";

    @Bean
    public Queue outpatientArchivingTimeoutQueue() {
        // A Queue built from just a name is durable, non-exclusive and not auto-deleted, so it
        // outlives broker restarts and consumer disconnects.
        return new Queue(OUTPATIENT_ARCHIVING_TIMEOUT_QUEUE);
    }

    @Bean
    public Queue orderTimeoutUnpaidQueue() {
        return new Queue(ORDER_TIMEOUT_UNPAID_QUEUE);
    }

    @Bean
    public Queue prescriptionTimeoutUnpaidQueue() {
        return new Queue(PRESCRIPTION_TIMEOUT_UNPAID_QUEUE);
    }

    public static void sendOutpatientArchivingTimeout(RabbitTemplate rabbitTemplate, String msg) {
        // The message is sent as is; no delay or expiry is set here.
        rabbitTemplate.convertAndSend(OUTPATIENT_ARCHIVING_TIMEOUT_QUEUE, msg);
    }

    public static void sendOrderTimeoutAndUnpaid(RabbitTemplate rabbitTemplate, String msg) {
        rabbitTemplate.convertAndSend(ORDER_TIMEOUT_UNPAID_QUEUE, msg);
    }

    public static void sendPrescriptionTimeoutAndUnpaid(RabbitTemplate rabbitTemplate, String msg) {
        rabbitTemplate.convertAndSend(PRESCRIPTION_TIMEOUT_UNPAID_QUEUE, msg);
    }
}
