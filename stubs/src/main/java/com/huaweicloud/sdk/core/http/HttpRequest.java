// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.http.HttpRequest: an immutable request built by
// HttpRequestBuilder (endpoint, path with {param} placeholders, query, headers, body or multipart parts).
package com.huaweicloud.sdk.core.http;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * An HTTP request.
 */
public class HttpRequest {
    private String endpoint = "";

    private String path = "";

    private HttpMethod method = HttpMethod.GET;

    private String contentType;

    private String bodyAsString;

    private InputStream body;

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();

    private final LinkedHashMap<String, Object> pathParams = new LinkedHashMap<>();

    private final LinkedHashMap<String, FormDataPart<?>> formDataParts = new LinkedHashMap<>();

    private HttpRequest() {
    }

    public static HttpRequestBuilder newBuilder() {
        return new HttpRequestBuilder();
    }

    /**
     * A builder holding a copy of this request.
     */
    public HttpRequestBuilder builder() {
        return new HttpRequestBuilder(this);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public InputStream getBody() {
        return body;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    public Map<String, FormDataPart<?>> getFormDataParts() {
        return formDataParts;
    }

    /**
     * The path with each {name} placeholder replaced by its path parameter.
     */
    public String getPath() {
        String result = path;
        for (Map.Entry<String, Object> entry : pathParams.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}",
                URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return result;
    }

    public String getPathParamsString() {
        return pathParams.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining(","));
    }

    /**
     * The query string in insertion order, each key and value URL-encoded.
     */
    public String getQueryParamsString() {
        List<String> parts = new ArrayList<>();
        queryParams.forEach((key, values) -> {
            for (String value : values == null ? List.<String>of() : values) {
                parts.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
            }
        });
        return String.join("&", parts);
    }

    /**
     * Endpoint, path and query joined into the URL that is called. A query already in the endpoint is kept.
     */
    public String getUrl() {
        String url = endpoint + getPath();
        String query = getQueryParamsString();
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * Builder of {@link HttpRequest}; build() takes a snapshot, so the builder can go on being changed.
     */
    public static class HttpRequestBuilder {
        private final HttpRequest request = new HttpRequest();

        private HttpRequestBuilder() {
        }

        private HttpRequestBuilder(HttpRequest from) {
            copy(from, request);
        }

        public HttpRequestBuilder withEndpoint(String endpoint) {
            request.endpoint = endpoint == null ? "" : endpoint;
            return this;
        }

        public HttpRequestBuilder withPath(String path) {
            request.path = path == null ? "" : path;
            return this;
        }

        public HttpRequestBuilder withMethod(HttpMethod method) {
            request.method = method;
            return this;
        }

        public HttpRequestBuilder withContentType(String contentType) {
            request.contentType = contentType;
            return this;
        }

        public HttpRequestBuilder withBodyAsString(String bodyAsString) {
            request.bodyAsString = bodyAsString;
            return this;
        }

        public HttpRequestBuilder withBody(InputStream body) {
            request.body = body;
            return this;
        }

        public HttpRequestBuilder addHeader(String key, String value) {
            request.headers.put(key, value);
            return this;
        }

        public HttpRequestBuilder addHeaders(Map<String, String> headers) {
            if (headers != null) {
                headers.forEach(this::addHeader);
            }
            return this;
        }

        public HttpRequestBuilder addQueryParam(String key, List<String> value) {
            request.queryParams.computeIfAbsent(key, k -> new ArrayList<>()).addAll(value);
            return this;
        }

        public HttpRequestBuilder addPathParam(String key, Object value) {
            request.pathParams.put(key, value);
            return this;
        }

        public HttpRequestBuilder addPathParam(LinkedHashMap<String, Object> pathParams) {
            request.pathParams.putAll(pathParams);
            return this;
        }

        public HttpRequestBuilder addFormDataPart(String name, FormDataPart<?> part) {
            request.formDataParts.put(name, part);
            return this;
        }

        public HttpRequestBuilder withFormDataPart(Map<String, FormDataPart<?>> parts) {
            request.formDataParts.clear();
            request.formDataParts.putAll(parts);
            return this;
        }

        public HttpRequest build() {
            HttpRequest snapshot = new HttpRequest();
            copy(request, snapshot);
            return snapshot;
        }

        private static void copy(HttpRequest from, HttpRequest to) {
            to.endpoint = from.endpoint;
            to.path = from.path;
            to.method = from.method;
            to.contentType = from.contentType;
            to.bodyAsString = from.bodyAsString;
            to.body = from.body;
            to.headers.putAll(from.headers);
            from.queryParams.forEach((k, v) -> to.queryParams.put(k, new ArrayList<>(v)));
            to.pathParams.putAll(from.pathParams);
            to.formDataParts.putAll(from.formDataParts);
        }
    }
}
