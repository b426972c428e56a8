/*
 * Starts the full Spring Boot context and checks, in a single test, that each backing service
 * answers. It reads a seeded hospital row from the database, pings Redis, looks up a declared
 * RabbitMQ queue and sends a synchronous RocketMQ message.
 */
package com.eltavel.outpatient.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 程序连同它的服务（MariaDB、Redis、RabbitMQ、RocketMQ）一起启动
 */
@SpringBootTest
@AutoConfigureMockMvc
class OutpatientApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    @Test
    void startsWithItsServices() {
        // The database must already hold the hospital row with id 1 and this name.
        assertEquals("门诊示例医院", jdbcTemplate.queryForObject("SELECT name FROM sys_hospital WHERE id = 1", String.class));
        assertEquals("PONG", stringRedisTemplate.getConnectionFactory().getConnection().ping());
        // A passive declare fails when the queue does not exist, so a non-null result shows the
        // unpaid-order timeout queue has been declared.
        assertNotNull(rabbitTemplate.execute(channel -> channel.queueDeclarePassive("outpatient.order.timeout.unpaid")));
        // syncSend waits for the broker's answer, and SEND_OK confirms the message was stored.
        SendResult sendResult = rocketMQTemplate.syncSend("outpatient-test-topic", "ping");
        assertEquals(SendStatus.SEND_OK, sendResult.getSendStatus());
    }
}
