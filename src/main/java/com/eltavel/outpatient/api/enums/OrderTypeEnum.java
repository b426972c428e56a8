/*
 * Order type codes, each with a fee item name and an order label, looked up by code, by drug type
 * or by treatment project type. getEnum is the shared scan, and getEnumByProjectType delegates to
 * it directly. getEnumByDrugType maps drug type strings onto three fixed constants.
 * HsOrderTypeEnum uses the same set of codes in its value field.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 订单类型（治疗项目的治疗类别编码与订单类型编码相同）
 */
@Getter
@AllArgsConstructor
public enum OrderTypeEnum {
    REGISTERED_ORDINARY_ORDERS("10", "挂号费", "挂号订单"),
    OONLINE_REGISTERED_ORDINARY_ORDERS("11", "网上挂号费", "网上挂号订单"),
    PRESCRIPTION_WESTERN_MEDICINE_ORDERS("20", "西药费", "西药处方订单"),
    CLOUD_PRESCRIPTION_WESTERN_MEDICINE_ORDERS("21", "西药费", "云西药处方订单"),
    REGISTERED_TRADITIONAL_ORDERS("30", "中药费", "中药处方订单"),
    CLOUD_REGISTERED_TRADITIONAL_ORDERS("31", "中药费", "云中药处方订单"),
    CLOUD_REGISTERED_PREPARED_TRADITIONAL_ORDERS("32", "中药配方颗粒费", "云中药配方颗粒处方订单"),
    REGISTERED_CHINESE_PATENT_DRUG_ORDERS("40", "中成药费", "中成药处方订单"),
    CLOUD_REGISTERED_CHINESE_PATENT_DRUG_ORDERS("41", "中成药费", "云中成药处方订单"),
    REGISTERED_INSPECTION_ORDERS("50", "检验费", "检验订单"),
    REGISTERED_INSPECT_ORDERS("51", "检查费", "检查订单"),
    DIAGNOSIS_TREATMENT_ORDERS("52", "诊疗费", "诊疗订单"),
    REGISTERED_TREATMENT_ORDERS("53", "治疗费", "治疗订单"),
    REGISTERED_OPERATION_ORDERS("54", "手术费", "手术订单"),
    REGISTERED_ANAESTHESIA_ORDERS("55", "麻醉费", "麻醉订单"),
    REGISTERED_NURSING_ORDERS("56", "护理费", "护理订单"),
    REGISTERED_DIET_ORDERS("57", "膳食费", "膳食订单"),
    REGISTERED_OXYGEN_THERAPY_ORDERS("58", "输氧费", "输氧订单"),
    REGISTERED_MATERIAL_ORDERS("59", "材料费", "材料订单"),
    REGISTERED_PATROL_VEHICLE_ORDERS("60", "救护车费", "救护车订单"),
    REGISTERED_MATERIAL_PROJECTS_ORDERS("61", "材料项目费", "材料项目订单"),
    REGISTERED_SERVICER_ORDERS("62", "服务费", "服务订单"),
    REGISTERED_BLOOD_TRANSFUSION_ORDERS("63", "输血费", "输血订单"),
    REGISTERED_OTHER_PROJECTS_ORDERS("99", "其他费", "其他项目订单");

    private final String value;

    /**
     * 订单项目名称
     */
    private final String name;

    private final String desc;

    /**
     * Returns the first constant whose value equals the argument; null or an unlisted code such as
     * "12" returns null.
     */
    public static OrderTypeEnum getEnum(String value) {
        for (OrderTypeEnum typeEnum : values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum;
            }
        }
        return null;
    }

    /**
     * 药品类型：1 西药，2 中药饮片，3 中成药
     */
    public static OrderTypeEnum getEnumByDrugType(String drugType) {
        // A String switch throws NullPointerException when drugType is null, unlike getEnum, so
        // callers must pass a non-null type; unknown strings such as "4" fall to default and
        // return null.
        switch (drugType) {
            case "1":
                return PRESCRIPTION_WESTERN_MEDICINE_ORDERS;
            case "2":
                return REGISTERED_TRADITIONAL_ORDERS;
            case "3":
                return REGISTERED_CHINESE_PATENT_DRUG_ORDERS;
            default:
                return null;
        }
    }

    /**
     * 治疗类别编码即订单类型编码
     */
    public static OrderTypeEnum getEnumByProjectType(String projectType) {
        // For example, getEnumByProjectType("53") returns REGISTERED_TREATMENT_ORDERS, and an
        // unknown type returns null.
        return getEnum(projectType);
    }
}
