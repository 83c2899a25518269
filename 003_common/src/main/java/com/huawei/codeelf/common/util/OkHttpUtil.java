/*
 * Wraps one shared OkHttp client for HTTP calls. Public helpers log the request, build it through
 * getRequest and addHeaders, and then either run it synchronously or hand the response to a
 * SimpleFunction. The synchronous paths return the body text or a code and body pair. The callback
 * runs inline, or from an enqueued background call. Per-call timeouts come from a client derived
 * with newBuilder, so the shared settings stay unchanged. Every response passes through
 * OkHttpInterceptor, which records non-success responses per project in HTTP_ERROR_MAP, and logged
 * bodies go through bodyToString.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.function.SimpleFunction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpUtil {
    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    /**
     * Seconds: when VersionUtil.isInternal() is true the client waits up to 120 s to connect,
     * otherwise 5 s. Per-call overrides further down are in milliseconds instead.
     */
    private static final int CONNECT_TIMEOUT = VersionUtil.isInternal() ? 120 : 5;

    private static final int READ_TIMEOUT = VersionUtil.isInternal() ? 120 : 10;

    private static final String POST_METHOD = "POST";

    private static final String GET_METHOD = "GET";

    public static final String PLUGIN_LOG_KEY = "plugin_log";

    /**
     * Each value is a synchronized list of (message, ISO-8601 timestamp) pairs, oldest first,
     * capped at MAX_ERROR_LIST_SIZE entries by the interceptor.
     */
    public static Map<Project, List<Pair<String, String>>> HTTP_ERROR_MAP = new ConcurrentHashMap<>();

    private static final int MAX_ERROR_LIST_SIZE = 100;

    /**
     * Built once and shared by every call. NO_PROXY makes requests ignore system proxy settings.
     * Clients derived with newBuilder keep its interceptor and connection pool.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS).readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).addInterceptor(new OkHttpInterceptor()).build();


    private OkHttpUtil() {
    }

    public static Pair<Integer, String> getWithCode(@NotNull String url, Map<String, String> headers, @Nullable Map<String, String> requestBody) throws IOException, URISyntaxException {
        log.info(LogConfigUtil.getRequestInfo("get", url, headers, requestBody));
        if (requestBody != null && !requestBody.isEmpty()) {
            URIBuilder urlWithParam = new URIBuilder(url);
            requestBody.forEach(urlWithParam::addParameter);
            url = urlWithParam.toString();
        }
        Request request = getRequest(url, headers, null, GET_METHOD);
        return executeWithCode(request, 0);
    }

    /**
     * The body goes straight into getRequest, and OkHttp rejects a non-null body for GET, so
     * callers must pass null. Unlike getWithCode, it does not log and returns only the body text.
     */
    public static String get(@NotNull String url, Map<String, String> headers, RequestBody requestBody) throws IOException {
        Request request = getRequest(url, headers, requestBody, GET_METHOD);
        return execute(request);
    }

    /**
     * Returns an empty string without sending anything when url or requestBody is null (see
     * request).
     */
    public static String post(@NotNull String url, Map<String, String> headers, RequestBody requestBody) throws IOException {
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, bodyToString(requestBody)));
        return request(url, headers, requestBody, POST_METHOD);
    }

    /**
     * Blocks until the response arrives and func has run. func is called only when the response
     * has a body.
     */
    public static void postByFunc(@NotNull String url, Map<String, String> headers, RequestBody requestBody, SimpleFunction func) throws IOException {
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, bodyToString(requestBody)));
        requestByFunc(url, headers, requestBody, POST_METHOD, func, 0);
    }

    /**
     * Returns at once with the enqueued Call so the caller can cancel it, while func runs later on
     * an OkHttp dispatcher thread. Returns null when url or requestBody is null.
     */
    public static Call postByFuncWithReturn(@NotNull String url, Map<String, String> headers, RequestBody requestBody, SimpleFunction func) throws IOException {
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, bodyToString(requestBody)));
        return requestByFuncWithReturn(url, headers, requestBody, POST_METHOD, func, 0);
    }

    /**
     * Same as postByFunc, but timeout is in milliseconds and applies to both connect and read; 0
     * keeps the shared client's timeouts.
     */
    public static void widgetPostByFunc(@NotNull String url, Map<String, String> headers, RequestBody requestBody, long timeout, SimpleFunction func) throws IOException {
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, bodyToString(requestBody)));
        requestByFunc(url, headers, requestBody, POST_METHOD, func, timeout);
    }

    public static Pair<Integer, String> postWithCode(@NotNull String url, Map<String, String> headers, @NotNull RequestBody requestBody) throws IOException {
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, bodyToString(requestBody)));
        return requestWithCode(url, headers, requestBody, POST_METHOD);
    }

    /**
     * Overrides only the read timeout, in milliseconds, and does not write the request log line
     * the other postWithCode writes.
     */
    public static Pair<Integer, String> postWithCode(@NotNull String url, Map<String, String> headers, @NotNull RequestBody requestBody, long readTimeout) throws IOException {
        Request request = getRequest(url, headers, requestBody, POST_METHOD);
        return executeWithCode(request, readTimeout);
    }

    /**
     * A null url or body short-circuits to an empty string, the same value an empty response body
     * would give.
     */
    private static String request(String url, Map<String, String> headers, RequestBody requestBody, String method) throws IOException {
        if (url == null || requestBody == null) {
            return "";
        }
        Request request = getRequest(url, headers, requestBody, method);
        return execute(request);
    }

    private static Call requestByFuncWithReturn(String url, Map<String, String> headers, RequestBody requestBody, String method, SimpleFunction func, long timeout) throws IOException {
        if (url == null || requestBody == null) {
            return null;
        }
        Request request = getRequest(url, headers, requestBody, method);
        return executeByFuncWithReturn(request, func, timeout);
    }

    private static void requestByFunc(String url, Map<String, String> headers, RequestBody requestBody, String method, SimpleFunction func, long timeout) throws IOException {
        if (url == null || requestBody == null) {
            return;
        } else {
            Request request = getRequest(url, headers, requestBody, method);
            executeByFunc(request, func, timeout);
        }
    }

    private static Pair<Integer, String> requestWithCode(String url, Map<String, String> headers, RequestBody requestBody, String method) throws IOException {
        Request request = getRequest(url, headers, requestBody, method);
        return executeWithCode(request, 0);
    }

    /**
     * OkHttp's method() throws IllegalArgumentException when a GET has a body or a POST or PUT has
     * none, so method and body must match.
     */
    private static Request getRequest(String url, Map<String, String> headers, RequestBody requestBody, String method) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        addHeaders(requestBuilder, headers);
        return requestBuilder.method(method, requestBody).build();
    }

    private static String execute(Request request) throws IOException {
        // Try-with-resources closes both the body and the response, releasing the connection even
        // if reading throws. A missing body yields an empty string.
        try (
                Response response = HTTP_CLIENT.newCall(request).execute(); ResponseBody responseBody = response.body()) {
            return responseBody != null ? responseBody.string() : "";
        }
    }

    private static Call executeByFuncWithReturn(Request request, SimpleFunction func, long timeout) throws IOException {
        // A client is derived only to change timeouts; with timeout 0 it behaves like the shared
        // client.
        OkHttpClient.Builder builder = HTTP_CLIENT.newBuilder();
        if (timeout != 0) {
            builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        OkHttpClient okHttpClient = builder.build();
        log.info("start to executeByFuncWithReturn");
        Call call = okHttpClient.newCall(request);
        // Failures, including cancellation through the returned Call, are only logged, and func is
        // called only for responses that have a body.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                log.info("executeByFuncWithReturn call canceled!");
            }
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The body is closed as soon as func returns, so func must finish reading it
                // before returning.
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody != null) {
                        func.doSomething(responseBody, response.code(), response.message());
                    }
                }
            }

        });
        return call;
    }

    private static void executeByFunc(Request request, SimpleFunction func, long timeout) throws IOException {
        OkHttpClient.Builder builder = HTTP_CLIENT.newBuilder();
        if (timeout != 0) {
            builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        OkHttpClient okHttpClient = builder.build();

        Call call = okHttpClient.newCall(request);
        try (
                Response response = call.execute(); ResponseBody responseBody = response.body();) {
            if (responseBody != null) {
                func.doSomething(responseBody, response.code(), response.message());
            }
        } finally {
            // Runs whether or not func throws, after the response has been closed.
            call.cancel();
        }
    }

    /**
     * A readTimeout of 0 reuses the shared client. Any other value replaces only the read timeout,
     * in milliseconds. For example, 30000 gives 30 s while connect stays at CONNECT_TIMEOUT.
     */
    private static Pair<Integer, String> executeWithCode(Request request, long readTimeout) throws IOException {
        OkHttpClient okHttpClient = HTTP_CLIENT;
        if (readTimeout != 0) {
            OkHttpClient.Builder builder = HTTP_CLIENT.newBuilder();
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            okHttpClient = builder.build();
        }
        try (
                Response response = okHttpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String resp = responseBody != null ? responseBody.string() : "";
            return Pair.create(response.code(), resp);
        }
    }

    /**
     * addHeader appends, so a key already present on the builder gets a second value instead of
     * being replaced. A null or empty map adds nothing.
     */
    private static void addHeaders(Request.Builder requestBuilder, Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Serializes with fastjson and labels the body as UTF-8 JSON.
     */
    public static RequestBody getRequestBody(@NotNull Object obj) {
        MediaType jsonType = MediaType.parse("application/json; charset=UTF-8");
        String jsonString = JSON.toJSONString(obj);
        return RequestBody.create(jsonType, jsonString);
    }

    /**
     * True for codes from the SUCCESS code inclusive up to the MULTIPLE_CHOICES code exclusive.
     * The interceptor uses this to decide what to record.
     */
    public static boolean checkResponseCode(@NotNull Integer responseCode) {
        return responseCode >= HttpStatusCode.SUCCESS.getCode() && responseCode < HttpStatusCode.MULTIPLE_CHOICES.getCode();
    }

    /**
     * Writes the body into an okio buffer only to produce log text. For JSON, the plugin_log field
     * is removed, e.g. {"a":1,"plugin_log":"x"} logs as {"a":1}. Text that fails to parse is
     * returned unchanged.
     */
    private static String bodyToString(RequestBody requestBody) throws IOException {
        if (requestBody == null) {
            return "";
        }
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        String body = buffer.readUtf8();
        try {
            JSONObject jsonBody = JSON.parseObject(body);
            jsonBody.remove(PLUGIN_LOG_KEY);
            return jsonBody.toJSONString();
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * Registered as an application interceptor on the shared client, so it also runs for every
     * client derived from it.
     */
    private static class OkHttpInterceptor implements Interceptor {
        @Override
        public Response intercept(@NotNull Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);

            if (!checkResponseCode(response.code())) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // peekBody copies the bytes without consuming the real body, so the caller can
                    // still read it. Long.MAX_VALUE sets no size limit on the copy.
                    ResponseBody peekBody = response.peekBody(Long.MAX_VALUE);
                    // Errors are filed under whichever project ProjectUtils reports as current at
                    // the moment the response arrives.
                    Project currentProject = ProjectUtils.getCurrentProject();
                    List<Pair<String, String>> errorList = HTTP_ERROR_MAP.computeIfAbsent(currentProject,
                            key -> Collections.synchronizedList(new ArrayList<>()));
                    Pair<String, String> error = new Pair<>("URL: " + request.url() + " HTTP CODE: " + response.code() + "; " + peekBody.string(), Instant.now().toString());
                    // Locking the list keeps the size check, the removal and the add together. At
                    // 100 entries, the oldest at index 0 is dropped before the new one is added.
                    synchronized (errorList) {
                        if (errorList.size() >= MAX_ERROR_LIST_SIZE) {
                            errorList.remove(0);
                        }
                        errorList.add(error);
                    }
                }
            }
            return response;
        }
    }

    /**
     * 文件同步上传
     *
     * @return K:http code V:http response body string
     * @throws IOException
     */
    public static Pair<Integer, String> upLoadFile(RequestBody fileBody, File file, String url, Map<String, String> headers) throws IOException {
        // Only the name is taken from file. The uploaded bytes come from fileBody, sent as the
        // multipart form field "file".
        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), fileBody).build();

        Request.Builder requestBuilder = new Request.Builder().url(url).post(multipartBody);

        addHeaders(requestBuilder, headers);
        Request request = requestBuilder.build();
        return executeWithCode(request, 0);
    }

    /**
     * put 请求同步调用
     */
    public static Pair<Integer, String> applySyncPut(Map<String, String> headers, String url, File file) throws IOException {
        log.info(LogConfigUtil.getRequestInfo("okhttp-put", url, headers, file.getAbsolutePath()));
        // A null media type means the body sets no Content-Type. The file contents are read when
        // the request is written.
        RequestBody requestBody = RequestBody.create(file, null);
        Request.Builder builder = new Request.Builder().url(url).put(requestBody);
        addHeaders(builder, headers);
        Request httpRequest = builder.build();
        return executeWithCode(httpRequest, 0);
    }
}
