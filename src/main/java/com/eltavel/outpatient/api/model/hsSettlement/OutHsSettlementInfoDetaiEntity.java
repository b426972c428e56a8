/*
 * Maps out_hs_settlement_info_detail, one row per fund payment item of a settlement, scoped by
 * tenant and matched to HsSettlementInfoEntity through setlId and its setl_id.
 */
package com.eltavel.outpatient.api.model.hsSettlement;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 医保结算基金分项明细（结算信息 setldetail）
 */
@Data
@TableName("out_hs_settlement_info_detail")
public class OutHsSettlementInfoDetaiEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer tenantId;

    /**
     * 结算ID
     */
    private String setlId;

    /**
     * 基金支付类型
     */
    private String fundPayType;

    /**
     * The name is stored next to the code, so each row keeps the label it was saved with.
     */
    private String fundPayTypeName;

    /**
     * 符合政策范围金额
     */
    private BigDecimal inscpScpAmt;

    /**
     * 基金支付金额
     */
    private BigDecimal fundPayamt;

    /**
     * 结算过程信息
     */
    private String setlProcInfo;
}
