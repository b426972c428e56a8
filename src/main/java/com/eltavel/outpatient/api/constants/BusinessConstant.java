/*
 * Two shared boxed Integer constants, 1 and 2; compare them with equals, not ==.
 */
package com.eltavel.outpatient.api.constants;

/**
 * 业务常量
 */
public class BusinessConstant {

    public static final Integer ONE = 1;

    public static final Integer TWO = 2;
}
