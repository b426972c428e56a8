/*
 * Sends POST requests with Apache HttpClient, creating and closing a fresh client on every call.
 * post fixes the charset to UTF-8 and the content type to application/json, while doPost takes
 * both as arguments.
 */
package com.eltavel.outpatient.api.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求工具（httpclient）
 */
public class HttpUtils {

    /**
     * POST 请求
     *
     * @param url         地址
     * @param body        请求体
     * @param charset     字符集
     * @param contentType 内容类型，如 application/json
     * @return 响应内容
     */
    public static String doPost(String url, String body, String charset, String contentType) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        // A null body is sent as an empty entity. The charset both encodes the body and is
        // appended to the content type, e.g. application/json;charset=UTF-8.
        StringEntity entity = new StringEntity(body == null ? "" : body, charset);
        entity.setContentType(contentType + ";charset=" + charset);
        httpPost.setEntity(entity);
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            // The response is decoded with the request's charset. A response with no entity
            // returns null, and I/O failures propagate as IOException.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), charset);
        }
    }

    /**
     * POST JSON 请求（UTF-8）
     */
    public static String post(String url, String body) throws IOException {
        return doPost(url, body, StandardCharsets.UTF_8.name(), ContentType.APPLICATION_JSON.getMimeType());
    }
}
