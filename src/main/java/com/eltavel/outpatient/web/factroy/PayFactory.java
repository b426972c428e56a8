/*
 * Keeps a static registry from payment method value to PayService. Services register under a
 * PaymentMethodEnum, and callers look one up by the integer method.
 */
package com.eltavel.outpatient.web.factroy;

import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.web.service.PayService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 支付方式工厂：各支付方式的 PayService 启动时登记，按支付方式取用
 */
public class PayFactory {

    /**
     * ConcurrentHashMap allows registering and lookup from different threads. It rejects null
     * keys, which is why the lookup checks for null first.
     */
    private static final Map<Integer, PayService> PAY_SERVICES = new ConcurrentHashMap<>();

    private PayFactory() {
    }

    /**
     * 登记支付方式的支付服务
     */
    public static void register(PaymentMethodEnum paymentMethodEnum, PayService payService) {
        // Registering the same method again replaces the earlier service.
        PAY_SERVICES.put(paymentMethodEnum.getValue(), payService);
    }

    /**
     * 按支付方式取支付服务，没有时返回 null
     */
    public static PayService getPaymentService(Integer paymentMethod) {
        return paymentMethod == null ? null : PAY_SERVICES.get(paymentMethod);
    }
}
