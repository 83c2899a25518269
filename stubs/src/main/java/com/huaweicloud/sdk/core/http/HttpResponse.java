// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.http.HttpResponse: status, headers and body of a reply.
package com.huaweicloud.sdk.core.http;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP response held in memory.
 */
public class HttpResponse {
    private final int statusCode;

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final String body;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        headers.forEach((key, value) -> {
            if (key != null) {
                this.headers.put(key, value);
            }
        });
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBodyAsString() {
        return body;
    }

    /**
     * First value of a header, case-insensitive; null when absent.
     */
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
