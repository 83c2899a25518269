// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.http.HttpMethod: the HTTP verbs a request can use.
package com.huaweicloud.sdk.core.http;

/**
 * HTTP request methods.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS
}
