package com.eltavel.outpatient.api.dto.pay;

import java.util.Date;

import lombok.Data;

/**
 * 医保上传日志（医保平台）
 */
@Data
public class HsUploadLog {

    /**
     * 上传业务ID（支付单号或结算ID）
     */
    private String hsUploadId;

    /**
     * 上传交易类型，如 4201、4301
     */
    private String hsUploadType;

    /**
     * 机构ID
     */
    private Integer tenantId;

    /**
     * 上传入参
     */
    private String param;

    /**
     * 返回信息
     */
    private String logMessage;

    /**
     * 上传结果：1 成功，0 失败
     */
    private Integer statusCode;

    /**
     * 创建人ID
     */
    private Integer createId;

    /**
     * 创建人姓名
     */
    private String createName;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新时间
     */
    private Date updateTime;
}
