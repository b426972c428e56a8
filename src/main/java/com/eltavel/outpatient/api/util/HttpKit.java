/*
 * Sends a JSON body by POST with hutool and returns the response body as text.
 */
package com.eltavel.outpatient.api.util;

import cn.hutool.http.ContentType;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

/**
 * HTTP 请求工具（hutool）
 */
public class HttpKit {

    /**
     * POST JSON 请求，返回响应内容
     */
    public static String jsonPost(String url, String json) {
        // try-with-resources closes the response after its body has been read.
        try (HttpResponse response = HttpRequest.post(url).body(json, ContentType.JSON.getValue()).execute()) {
            return response.body();
        }
    }
}
