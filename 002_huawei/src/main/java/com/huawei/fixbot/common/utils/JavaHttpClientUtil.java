/*
 * Sends JSON POST and GET requests over one shared HttpClient built when the class loads, and
 * downloads files. The sync methods send through sendAsync, block on the future and return the
 * body as an Optional, which is empty when any exception occurs there. The async methods return
 * the future unchanged. The client follows no redirects, uses HTTP/1.1 and no proxy, and applies a
 * 5-second limit both to connecting and to each request. download uses URLConnection instead,
 * outside these settings.
 */
package com.huawei.fixbot.common.utils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * use java http client to implement sync and async http request.
 */
public class JavaHttpClientUtil {
    private static final Logger LOGGER = LogManager.getLogger(JavaHttpClientUtil.class);
    /**
     * Used both as the client's connect timeout and as each request's timeout.
     */
    private static final Duration TIME_OUT = Duration.ofMillis(5000);
    /**
     * Set by init; any later call to init replaces it for all callers.
     */
    private static HttpClient httpClient;

    static {
        try {
            // A failure here is only logged, leaving httpClient unset until init succeeds.
            init();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * 使用默认证书信任策略初始化httpclient
     *
     * @throws KeyManagementException   KeyManagementException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     */
    public static void init() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        // Null key managers, trust managers and random source make the context use the platform
        // defaults, so server certificates are checked against the default trust store.
        sslContext.init(null, null, null);

        // With redirects never followed, a 3xx response's body is what the sync methods return.
        httpClient = HttpClient.newBuilder()
                .connectTimeout(TIME_OUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .sslContext(sslContext)
                .version(HttpClient.Version.HTTP_1_1)
                .proxy(HttpClient.Builder.NO_PROXY) // 禁用http代理访问
                .build();
    }

    /**
     * 同步post请求请求
     *
     * @param url     请求路径
     * @param requestBody body 内容
     * @return 响应内容
     */
    public static Optional<String> syncPost(String url, String requestBody) {
        // Same as the three-argument form with no extra headers.
        return syncPost(url, Collections.emptyMap(), requestBody);
    }

    /**
     * 同步post请求请求
     *
     * @param url     请求路径
     * @param headers 请求头
     * @param requestBody body 内容
     * @return 响应内容
     */
    public static Optional<String> syncPost(String url, Map<String, String> headers, String requestBody) {
        // 创建请求
        HttpRequest request = JavaHttpClientUtil.getHttpRequestBuilder(url, headers, requestBody).build();
        // 发送请求
        CompletableFuture<HttpResponse<String>> responseFuture = httpClient.sendAsync(request,
                HttpResponse.BodyHandlers.ofString());
        // 在同步方法里面阻塞获取结果
        try {
            // get() has no limit of its own; the 5-second request timeout fails the future when no
            // response arrives in time.
            HttpResponse<String> stringHttpResponse = responseFuture.get();
            // The body is returned for any status code, so a 404 or 500 still gives a non-empty
            // Optional.
            return Optional.of(stringHttpResponse.body());
        } catch (Exception e) {
            // Timeouts, ExecutionException and InterruptedException all end here as an empty
            // result.
            LOGGER.error("http request failed", e);
            return Optional.empty();
        }

    }

    private static HttpRequest.Builder getHttpRequestBuilder(String url, Map<String, String> headers,
                                                             String requestBody) {
        // 创建builder
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIME_OUT);
        // 请求方式：post；请求内容
        requestBuilder = requestBuilder.POST(
                HttpRequest.BodyPublishers.ofString((requestBody == null ? "" : requestBody), StandardCharsets.UTF_8))
                .header("Content-Type", "application/json");
        // 增加请求头信息
        if (headers == null) {
            // Null headers are allowed here and just skip the extra headers.
            return requestBuilder;
        }
        Iterator<Map.Entry<String, String>> iterator = headers.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            // header() adds a value rather than replacing one, so a caller's Content-Type is sent
            // alongside application/json.
            requestBuilder = requestBuilder.header(next.getKey(), next.getValue());
        }
        return requestBuilder;
    }

    /**
     * 异步post请求请求
     */
    public static CompletableFuture<HttpResponse<String>> asyncPost(String url, String requestBody) {
        // 创建builder
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIME_OUT);
        // 创建请求
        HttpRequest request = requestBuilder.POST(
                HttpRequest.BodyPublishers.ofString((requestBody == null ? "" : requestBody), StandardCharsets.UTF_8))
                .header("Content-Type", "application/json").build();
        // 发送请求并返回带future的返回值
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * 异步get请求请求
     */
    public static CompletableFuture<HttpResponse<String>> asyncGet(String url) {
        // 创建builder
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIME_OUT);
        // 创建请求
        HttpRequest request = requestBuilder.GET().build();
        // 发送请求并返回带future的返回值
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * 同步get请求
     *
     * @param url    请求查询路径
     * @param params 请求查询参数map表达对象
     */
    public static Optional<String> syncGet(String url, Map<String, String> params) {
        // 拼接包含请求参数的get请求路径
        String requestUrl = url;
        // Params are joined as key=value pairs with "&" and no URL encoding, in map order: {a=1,
        // b=2} gives url?a=1&b=2. Values must already be valid in a URI, or URI.create throws
        // IllegalArgumentException outside the try.
        if (params != null && ! params.isEmpty()) {
            requestUrl += "?";
            List<String> paramList = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramList.add(entry.getKey() + "=" + entry.getValue());
            }
            requestUrl += String.join("&", paramList);
        }
        // 创建builder
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(requestUrl))
                .timeout(TIME_OUT);
        // 创建请求
        HttpRequest request = requestBuilder.GET().build();
        // 发送请求并返回带future的返回值
        CompletableFuture<HttpResponse<String>> responseFuture = httpClient.sendAsync(request,
                HttpResponse.BodyHandlers.ofString());
        // 在同步方法里面阻塞获取结果
        try {
            // Blocks like syncPost; any failure is logged and yields an empty Optional.
            HttpResponse<String> stringHttpResponse = responseFuture.get();
            return Optional.of(stringHttpResponse.body());
        } catch (Exception e) {
            LOGGER.error("", e);
            return Optional.empty();
        }
    }

    /**
     * 同步get请求
     */
    public static Optional<String> syncGet(String url, Map<String, String> params, Map<String, String> headers) {
        // 拼接包含请求参数的get请求路径
        String requestUrl = url;
        // Builds the query string the same way as the two-argument syncGet.
        if (params != null && ! params.isEmpty()) {
            requestUrl += "?";
            List<String> paramList = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramList.add(entry.getKey() + "=" + entry.getValue());
            }
            requestUrl += String.join("&", paramList);
        }
        // 创建builder
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(requestUrl))
                .timeout(TIME_OUT);
        // headers is dereferenced directly, so unlike in syncPost it must be non-null here.
        Iterator<Map.Entry<String, String>> iterator = headers.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            requestBuilder = requestBuilder.header(next.getKey(), next.getValue());
        }
        // 创建请求
        HttpRequest request = requestBuilder.GET().build();
        // 发送请求并返回带future的返回值
        CompletableFuture<HttpResponse<String>> responseFuture = httpClient.sendAsync(request,
                HttpResponse.BodyHandlers.ofString());
        // 在同步方法里面阻塞获取结果
        try {
            HttpResponse<String> stringHttpResponse = responseFuture.get();
            return Optional.of(stringHttpResponse.body());
        } catch (Exception e) {
            LOGGER.error("", e);
            return Optional.empty();
        }
    }

    /**
     * 下载文件到指定地址，已有文件被覆盖
     *
     * @param url            下载链接
     * @param targetFilePath 下载路径
     * @return true 下载成功，false 下载失败（原因已记录日志）
     */
    public static boolean download(String url, String targetFilePath) {
        // Uses URLConnection, not httpClient, so the client's timeout, redirect and proxy settings
        // do not apply.
        try {
            //打开链接
            URLConnection ucon = new URL(url).openConnection();

            // try with resource
            try (InputStream is = ucon.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is);
                 FileOutputStream fos = new FileOutputStream(targetFilePath)) {
                // Copies in 1024-byte blocks until read returns -1; FileOutputStream truncates an
                // existing file first, so a failure mid-copy leaves a partial file behind.
                byte[] buffer = new byte[1024];
                int current;
                while ((current = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, current);
                }
            }
            // Reached only after the whole stream is written and all three streams are closed.
            return true;
        } catch (IOException e) {
            // Any IOException, whether from connecting, reading, writing or closing, is logged and
            // reported as false.
            LOGGER.error("download {} to {} failed: {}", url, targetFilePath, e.getMessage());
            return false;
        }
    }
}
