/*
 * Maps department names to insurance department codes; only getCodeByDept holds logic. It tries an
 * exact name match first, then the longest listed name contained in the input, and falls back to
 * deptA69. It is an instance method, so callers need some constant to call it on, but the receiver
 * never affects the result.
 */
package com.eltavel.outpatient.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 医保科室代码（科别）
 */
@Getter
@AllArgsConstructor
public enum DeptEnum {
    deptA01("A01", "预防保健科"),
    deptA02("A02", "全科医疗科"),
    deptA03("A03", "内科"),
    deptA04("A04", "外科"),
    deptA05("A05", "妇产科"),
    deptA06("A06", "妇女保健科"),
    deptA07("A07", "儿科"),
    deptA08("A08", "小儿外科"),
    deptA09("A09", "儿童保健科"),
    deptA10("A10", "眼科"),
    deptA11("A11", "耳鼻咽喉科"),
    deptA12("A12", "口腔科"),
    deptA13("A13", "皮肤科"),
    deptA14("A14", "医疗美容科"),
    deptA15("A15", "精神科"),
    deptA16("A16", "传染科"),
    deptA17("A17", "结核病科"),
    deptA18("A18", "地方病科"),
    deptA19("A19", "肿瘤科"),
    deptA20("A20", "急诊医学科"),
    deptA21("A21", "康复医学科"),
    deptA22("A22", "运动医学科"),
    deptA23("A23", "职业病科"),
    deptA24("A24", "临终关怀科"),
    deptA25("A25", "特种医学与军事医学科"),
    deptA26("A26", "麻醉科"),
    deptA27("A27", "疼痛科"),
    deptA28("A28", "重症医学科"),
    deptA30("A30", "医学检验科"),
    deptA31("A31", "病理科"),
    deptA32("A32", "医学影像科"),
    deptA50("A50", "中医科"),
    deptA51("A51", "民族医学科"),
    deptA52("A52", "中西医结合科"),
    deptA69("A69", "其他业务科室");

    private final String code;

    private final String dept;

    /**
     * 按科室名称取医保科室代码：名称相同优先，其次名称包含科别（如"内科门诊"取内科），都不是则为其他业务科室
     */
    public String getCodeByDept(String deptName) {
        // Null or empty names go straight to deptA69's code, skipping both scans.
        if (deptName == null || deptName.isEmpty()) {
            return deptA69.code;
        }
        for (DeptEnum item : values()) {
            if (item.dept.equals(deptName)) {
                return item.code;
            }
        }
        // found starts at deptA69, which doubles as the no-match marker, so the length threshold
        // for the first containing name is 0.
        DeptEnum found = deptA69;
        for (DeptEnum item : values()) {
            // 取包含的最长科别名称，避免"小儿外科"落到"外科"
            if (deptName.contains(item.dept) && item.dept.length() > (found == deptA69 ? 0 : found.dept.length())) {
                // Strict > keeps the earlier constant on equal lengths. Example: 心血管内科 has no
                // exact match and contains only 内科, so it yields A03; 体检中心 contains no listed name
                // and yields A69.
                found = item;
            }
        }
        return found.code;
    }
}
