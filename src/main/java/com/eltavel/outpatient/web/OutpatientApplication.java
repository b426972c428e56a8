/*
 * Starts the outpatient Spring Boot service. It scans components under com.eltavel.outpatient,
 * registers the mapper interfaces in data.repository as MyBatis beans, and enables Feign clients
 * under web.feign.
 */
package com.eltavel.outpatient.web;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * 门诊服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.eltavel.outpatient")
@MapperScan("com.eltavel.outpatient.data.repository")
@EnableFeignClients(basePackages = "com.eltavel.outpatient.web.feign")
public class OutpatientApplication {

    public static void main(String[] args) {
        SpringApplication.run(OutpatientApplication.class, args);
    }
}
