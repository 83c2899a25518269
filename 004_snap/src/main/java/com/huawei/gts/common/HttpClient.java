package com.huawei.gts.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP client of the code-generation (GTS) services: JSON posts and gets with the caller's headers.
 */
public final class HttpClient {
    private static final Logger log = LoggerFactory.getLogger(HttpClient.class);

    private static final int DEFAULT_TIMEOUT = 30000;

    private HttpClient() {
    }

    /**
     * POST a JSON body.
     *
     * @param url address
     * @param body JSON body
     * @param headers headers
     * @return response body, "" when the request fails
     */
    public static String httpPost(String url, String body, Map<String, String> headers) {
        try {
            return request(url, body, headers, "POST", DEFAULT_TIMEOUT);
        } catch (IOException e) {
            log.error("httpPost failed: {}", e.getMessage());
            return "";
        }
    }

    /**
     * GET.
     *
     * @param url address
     * @param headers headers
     * @return response body
     * @throws IOException when the request fails
     */
    public static String sslGetRequest(String url, Map<String, String> headers) throws IOException {
        return request(url, null, headers, "GET", DEFAULT_TIMEOUT);
    }

    /**
     * POST a JSON body.
     *
     * @param url address
     * @param body JSON body
     * @param headers headers
     * @return response body
     * @throws IOException when the request fails
     */
    public static String sslPostRequest(String url, String body, Map<String, String> headers) throws IOException {
        return request(url, body, headers, "POST", DEFAULT_TIMEOUT);
    }

    /**
     * Any method, with query parameters.
     *
     * @param url address
     * @param body body (not sent for GET)
     * @param params query parameters (those without a value are left out), may be null
     * @param headers headers, may be null
     * @param method HTTP method
     * @param timeout timeout in milliseconds
     * @return response body
     * @throws IOException when the request fails
     */
    public static String httpRequest(String url, String body, Map<String, Object> params, Map<String, Object> headers,
        String method, int timeout) throws IOException {
        StringBuilder address = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            address.append(url.contains("?") ? '&' : '?');
            boolean first = true;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (!first) {
                    address.append('&');
                }
                first = false;
                address.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> headerText = new java.util.HashMap<>();
        if (headers != null) {
            headers.forEach((key, value) -> headerText.put(key, String.valueOf(value)));
        }
        String upper = method == null ? "GET" : method.toUpperCase(java.util.Locale.ROOT);
        return request(address.toString(), "GET".equals(upper) ? null : body, headerText, upper, timeout);
    }

    /**
     * Upload a report body.
     *
     * @param url address
     * @param body body
     * @param headers headers
     * @param timeout timeout in milliseconds
     * @return response body
     * @throws IOException when the request fails
     */
    public static String httpUploadReport(String url, String body, Map<String, Object> headers, int timeout)
        throws IOException {
        return httpRequest(url, body, null, headers, "POST", timeout);
    }

    private static String request(String url, String body, Map<String, String> headers, String method, int timeout)
        throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (headers != null) {
            headers.forEach((key, value) -> {
                if (key != null && value != null) {
                    connection.setRequestProperty(key, value);
                }
            });
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (input == null) {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            input.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
