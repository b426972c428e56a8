package com.eltavel.outpatient.api.hsModel.request;

import lombok.Data;

/**
 * 移动支付诊断信息（医保平台）
 */
@Data
public class MoveUploadInfoDiseinfoListRequest {

    /**
     * 诊断类别
     */
    private String diagType;

    /**
     * 诊断排序号
     */
    private String diagSrtNo;

    /**
     * 诊断代码
     */
    private String diagCode;

    /**
     * 诊断名称
     */
    private String diagName;

    /**
     * 诊断科室
     */
    private String diagDept;

    /**
     * 诊断医生编码
     */
    private String diseDorNo;

    /**
     * 诊断医生姓名
     */
    private String diseDorName;

    /**
     * 诊断时间
     */
    private String diagTime;

    /**
     * 有效标志
     */
    private String valiFlag;
}
