/*
 * Maps out_hs_settlement_info, one medical-insurance settlement per row. It holds the ids of the
 * settlement, visit and person, the amount breakdown as BigDecimal, disease codes, the fund detail
 * as a JSON string, and refund and list-upload status. autoResultMap = true has MyBatis-Plus build
 * a result map from the field declarations for its generated selects. Most field names keep the
 * underscore spelling of the settlement payload, while settlmentStatus and refdSetlFlag use camel
 * case.
 */
package com.eltavel.outpatient.api.model.hsSettlement;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 医保结算信息（字段与医保结算信息 Setlinfo 同名，由其复制）
 */
@Data
@TableName(value = "out_hs_settlement_info", autoResultMap = true)
public class HsSettlementInfoEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 结算ID
     */
    private String setl_id;

    /**
     * 就诊ID
     */
    private String mdtrt_id;

    /**
     * 人员编号
     */
    private String psn_no;

    private String psn_name;

    private String psn_type;

    private String psn_cert_type;

    /**
     * 证件号码
     */
    private String certno;

    private String insutype;

    /**
     * 医疗类别
     */
    private String med_type;

    private String mdtrt_cert_type;

    /**
     * 结算时间
     */
    private String setl_time;

    /**
     * 医疗费总额
     */
    private BigDecimal medfee_sumamt;

    /**
     * Amounts are BigDecimal so sums stay exact; an amount missing from the payload is null rather
     * than zero, so check before adding.
     */
    private BigDecimal fulamt_ownpay_amt;

    private BigDecimal overlmt_selfpay;

    private BigDecimal preselfpay_amt;

    private BigDecimal inscp_scp_amt;

    /**
     * 基金支付总额
     */
    private BigDecimal fund_pay_sumamt;

    private BigDecimal acct_pay;

    /**
     * 个人现金支出
     */
    private BigDecimal psn_cash_pay;

    /**
     * 余额
     */
    private BigDecimal balc;

    /**
     * 参保地医保区划
     */
    private String insuplc_admdvs;

    private String dise_codg;

    private String dise_name;

    /**
     * 结算明细（JSON）
     */
    private String setldetail;

    /**
     * 结算状态：1、结算，2、退费
     */
    private String settlmentStatus;

    /**
     * 已退费标志
     */
    private Integer refdSetlFlag;

    /**
     * 结算清单流水号（或上传返回）
     */
    private String setl_list_id;

    /**
     * 清单上传状态：1、成功，2、失败
     */
    private String upload_status;

    private Date create_time;
}
