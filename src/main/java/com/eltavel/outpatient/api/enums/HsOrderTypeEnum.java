/*
 * Translates an order type code into an insurance charge category: each constant pairs an
 * OrderTypeEnum code with an hsValue and a category label. Several order codes share one category;
 * for example, 20 and 21 both give 09, 54 and 55 both give 06, and 57, 60, 62 and 99 all give 14.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 订单类型（OrderTypeEnum 编码）对应的医保医疗收费项目类别（med_chrgitm_type）
 */
@Getter
@AllArgsConstructor
public enum HsOrderTypeEnum {
    REGISTERED("10", "13", "挂号费"),
    ONLINE_REGISTERED("11", "13", "挂号费"),
    WESTERN_MEDICINE("20", "09", "西药费"),
    CLOUD_WESTERN_MEDICINE("21", "09", "西药费"),
    TRADITIONAL("30", "10", "中药饮片费"),
    CLOUD_TRADITIONAL("31", "10", "中药饮片费"),
    CLOUD_PREPARED_TRADITIONAL("32", "10", "中药饮片费"),
    CHINESE_PATENT_DRUG("40", "11", "中成药费"),
    CLOUD_CHINESE_PATENT_DRUG("41", "11", "中成药费"),
    INSPECTION("50", "04", "化验费"),
    INSPECT("51", "03", "检查费"),
    DIAGNOSIS("52", "02", "诊察费"),
    TREATMENT("53", "05", "治疗费"),
    OPERATION("54", "06", "手术费"),
    ANAESTHESIA("55", "06", "手术费"),
    NURSING("56", "07", "护理费"),
    DIET("57", "14", "其他费"),
    OXYGEN_THERAPY("58", "05", "治疗费"),
    MATERIAL("59", "08", "卫生材料费"),
    PATROL_VEHICLE("60", "14", "其他费"),
    MATERIAL_PROJECTS("61", "08", "卫生材料费"),
    SERVICER("62", "14", "其他费"),
    BLOOD_TRANSFUSION("63", "05", "治疗费"),
    OTHER_PROJECTS("99", "14", "其他费");

    /**
     * 订单类型编码
     */
    private final String value;

    /**
     * 医保医疗收费项目类别编码
     */
    private final String hsValue;

    private final String desc;

    /**
     * 静态 getHsValue(String) 同名，Lombok 不再生成此 getter
     */
    public String getHsValue() {
        return hsValue;
    }

    /**
     * 按订单类型编码取医保收费项目类别
     */
    public static HsOrderTypeEnum getHsValue(String orderType) {
        for (HsOrderTypeEnum typeEnum : values()) {
            if (typeEnum.value.equals(orderType)) {
                return typeEnum;
            }
        }
        return null;
    }
}
