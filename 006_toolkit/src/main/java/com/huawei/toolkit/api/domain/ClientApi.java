/*
 * Declares a fluent HTTP request builder: each with/add method sets one part of a request and
 * returns the client for chaining, and a syncInvoke method sends it. Every method has a default,
 * so an implementation overrides only the parts it supports.
 */
package com.huawei.toolkit.api.domain;

import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 请求客户端：流式设置请求内容后同步调用
 * <p>
 * The request-building defaults do nothing and return this, and the invoke defaults return null (no response), so a
 * client that sends its requests another way (SseClient) overrides only what it uses.
 */
public interface ClientApi {
    /**
     * Each builder default ignores its argument but still returns this, so a call chain over an
     * implementation without that part keeps working.
     */
    default ClientApi withPath(String path) {
        return this;
    }

    default ClientApi withContentType(String contentType) {
        return this;
    }

    default ClientApi withMethod(HttpMethod method) {
        return this;
    }

    default ClientApi withBodyAsString(String bodyAsString) {
        return this;
    }

    default ClientApi withBody(InputStream body) {
        return this;
    }

    default ClientApi addQueryParams(LinkedHashMap<String, List<String>> queryParam) {
        return this;
    }

    default ClientApi addQueryParam(String key, List<String> value) {
        return this;
    }

    default ClientApi addHeader(String key, String value) {
        return this;
    }

    default ClientApi addHeaders(Map<String, String> headers) {
        return this;
    }

    default ClientApi addPathParams(LinkedHashMap<String, Object> pathParam) {
        return this;
    }

    default ClientApi addPathParam(String key, Object value) {
        return this;
    }

    default ClientApi addFormDataPart(String name, FormDataPart formDataPart) {
        return this;
    }

    default ClientApi withFormDataPart(Map<String, FormDataPart<?>> formDataParts) {
        return this;
    }

    default ClientApi withRegionId(String regionId) {
        return this;
    }

    /**
     * The invoke defaults make no request, and null stands for no response.
     */
    default HttpResponse syncInvokeHttp() {
        return null;
    }

    default HttpResponse syncInvokeHttpWithoutAuth() {
        return null;
    }

    /**
     * The default never calls exceptionCallback, since no request is made.
     */
    default HttpResponse syncInvokeHttp(Consumer<SdkException> exceptionCallback) {
        return null;
    }
}
