/*
 * Wraps RedisTemplate value operations with expiry in seconds; AntiRefreshAspect uses setIfAbsent
 * as a short-lived lock.
 */
package com.eltavel.outpatient.web.mvc.utils;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 工具
 */
@Component
public class RedisUtil {

    @Resource
    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * 写入缓存并设置过期时间（秒）
     */
    public boolean set(String key, Object value, long seconds) {
        redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        // Always true; a Redis failure comes out as an exception from the template, not as false.
        return true;
    }

    /**
     * 键不存在时才写入（原子），写入成功返回 true
     */
    public boolean setIfAbsent(String key, Object value, long seconds) {
        // Boolean.TRUE.equals turns a null reply into false instead of failing on unboxing.
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value, seconds, TimeUnit.SECONDS));
    }

    public Object get(String key) {
        // A null key returns null without a Redis call.
        return key == null ? null : redisTemplate.opsForValue().get(key);
    }

    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public void del(String key) {
        redisTemplate.delete(key);
    }
}
