package com.eltavel.outpatient.web.mvc.controller;

// 只作 RocketMQ 发送结果日志的类别：各业务类用 LoggerFactory.getLogger(RocketMQProducerController.class) 记日志
public class RocketMQProducerController {
}
