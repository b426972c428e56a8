/*
 * Blocks repeat calls to methods marked @AntiRefresh. It sets a Redis key built from tenant, user
 * and method signature, only if the key is absent, with an expiry of INTERVAL seconds. While that
 * key lives, any further call gets an error response and the method body never runs.
 */
package com.eltavel.outpatient.web.aspect;

import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.web.mvc.utils.CommonRequest;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 防重复提交切面：同一用户在间隔内重复调用同一接口时拒绝
 */
@Aspect
@Component
public class AntiRefreshAspect {

    /**
     * 间隔（秒）
     */
    private static final long INTERVAL = 3;

    @Autowired
    private CommonRequest commonRequest;

    @Autowired
    private RedisUtil redisUtil;

    @Around("@annotation(com.eltavel.outpatient.web.aspect.AntiRefresh)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        String key = "outpatient-service:antiRefresh:" + commonRequest.getTenant() + ":" + commonRequest.getUserId()
                + ":" + joinPoint.getSignature().toShortString();
        if (!redisUtil.setIfAbsent(key, 1, INTERVAL)) {
            return ResponseData.error("请勿重复提交！");
        }
        // The key is never deleted, so a call at t=0 blocks repeats until t=3s even if the method
        // finishes or throws sooner.
        return joinPoint.proceed();
    }
}
