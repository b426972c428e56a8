package com.eltavel.outpatient.api.hsModel.respones;

import com.eltavel.outpatient.api.hsModel.BaseinfoEntity;

import java.util.List;

import lombok.Data;

/**
 * 获取参保人信息（1101）输出
 */
@Data
public class HsPatientInfoResponse {

    /**
     * 基本信息
     */
    private BaseinfoEntity baseinfo;

    /**
     * 参保信息
     */
    private List<Insuinfo> insuinfo;
}
