/*
 * Reports a prescription's dispensing status to the internet hospital. It posts a JSON body to a
 * configured URL and turns the reply, or any failure, into a ResponseData. Errors are caught and
 * returned, never thrown, so callers must inspect the result.
 */
package com.eltavel.outpatient.web.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.util.HttpKit;
import com.eltavel.outpatient.api.util.ResponseData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 与互联网医院的处方交互
 */
@Component
public class HisManage {

    private static final Logger log = LoggerFactory.getLogger(HisManage.class);

    /**
     * 互联网医院处方状态回传地址
     */
    @Value("${remote.onlinePresStatusUrl}")
    private String onlinePresStatusUrl;

    /**
     * 线上处方发药：把处方的发药状态回传互联网医院
     *
     * @param prescription 处方
     * @param status       药品主单状态
     */
    public ResponseData onlinePresDispenseMedicine(OutPrescription prescription, Integer status) {
        // The four fields mainId, prescriptionNo, tenantId and status form the whole request body.
        // A null value is left out of the JSON by fastjson's default serialization.
        JSONObject param = new JSONObject();
        param.put("mainId", prescription.getMainId());
        param.put("prescriptionNo", prescription.getPrescriptionNo());
        param.put("tenantId", prescription.getTenantId());
        param.put("status", status);
        try {
            log.info("互联网医院处方发药状态回传，入参：{}", param.toJSONString());
            String result = HttpKit.jsonPost(onlinePresStatusUrl, param.toJSONString());
            log.info("互联网医院处方发药状态回传，返回：{}", result);
            // The reply must parse as a ResponseData. An empty reply parses to null, which the
            // next check turns into an error.
            ResponseData response = JSONObject.parseObject(result, ResponseData.class);
            if (response == null || !response.isSuccess()) {
                return ResponseData.error("互联网医院处方状态回传失败：" + (response == null ? "无返回" : response.getMsg()));
            }
            // On success the internet hospital's own response is passed back, with its data and
            // message intact.
            return response;
        } catch (Exception e) {
            log.error("互联网医院处方状态回传异常：{}", e.getMessage());
            return ResponseData.error("互联网医院处方状态回传异常！");
        }
    }
}
