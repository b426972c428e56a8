/*
 * Creates objects and fills them by property name from a source, using Spring's BeanUtils.
 */
package com.eltavel.outpatient.api.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * 对象按同名属性复制
 */
public class BeanUtil {

    public static <T> T copy(Object source, Class<T> clazz) {
        // The target class needs a no-argument constructor. Properties are copied only where name
        // and type match; the others keep their defaults.
        T target = BeanUtils.instantiateClass(clazz);
        BeanUtils.copyProperties(source, target);
        return target;
    }

    public static <T> List<T> copyList(List<?> sourceList, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        // A null input list gives an empty list.
        if (sourceList != null) {
            for (Object source : sourceList) {
                list.add(copy(source, clazz));
            }
        }
        return list;
    }
}
