/*
 * Reads the current tenant and operator from request headers for services and aspects. Integer
 * headers go through one parser, and the user name is URL-decoded as UTF-8.
 */
package com.eltavel.outpatient.web.mvc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 当前请求的租户与操作人，取自请求头 tenantId、userId、userName（userName 可为 URL 编码）
 */
@Component
public class CommonRequest {

    /**
     * Spring injects a proxy for the current request into this singleton, so each call reads the
     * headers of the request on the calling thread.
     */
    @Autowired
    private HttpServletRequest request;

    public Integer getTenant() {
        return getInteger("tenantId");
    }

    public Integer getUserId() {
        return getInteger("userId");
    }

    public String getUserName() {
        String userName = request.getHeader("userName");
        try {
            // URL decoding turns, for example, "a+b" into "a b"; a missing header stays null.
            return userName == null ? null : URLDecoder.decode(userName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception and
            // returns the raw value.
            return userName;
        }
    }

    private Integer getInteger(String header) {
        String value = request.getHeader(header);
        // A missing or empty header gives null. A non-numeric value such as "abc" makes
        // Integer.valueOf throw NumberFormatException to the caller.
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }
}
