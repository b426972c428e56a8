package com.eltavel.outpatient.web.mvc.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 本节点的设置
 */
@Data
@Component
@ConfigurationProperties(prefix = "node")
public class NodeConfig {

    /**
     * 医保经办人类别
     */
    private String opterType;
}
