package com.eltavel.outpatient.web.aspect;

import com.eltavel.outpatient.web.mvc.utils.CommonRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 用户操作日志切面
 */
@Aspect
@Component
public class UserOptLoggerAspect {

    /**
     * Logs a user operation after a method annotated with UserOptLogger returns normally. The
     * tenant, user ID and user name come from the current request headers via CommonRequest, and
     * the operation text comes from the annotation.
     */
    private static final Logger logger = LoggerFactory.getLogger(UserOptLoggerAspect.class);

    @Autowired
    private CommonRequest commonRequest;

    @Around("@annotation(userOptLogger)")
    public Object around(ProceedingJoinPoint joinPoint, UserOptLogger userOptLogger) throws Throwable {
        // The target runs first; if it throws, the exception propagates and no log line is
        // written.
        Object result = joinPoint.proceed();
        logger.info("用户操作：租户（{}），用户（{}、{}），操作：{}", commonRequest.getTenant(), commonRequest.getUserId(),
                commonRequest.getUserName(), userOptLogger.operation());
        return result;
    }
}
