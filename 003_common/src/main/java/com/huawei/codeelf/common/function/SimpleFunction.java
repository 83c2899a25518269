package com.huawei.codeelf.common.function;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Handles an HTTP response; the body is open only while this runs.
 */
@FunctionalInterface
public interface SimpleFunction {
    /**
     * Consumes the response.
     *
     * @param responseBody open response body
     * @param code HTTP status code
     * @param message HTTP status message
     * @throws IOException when reading the body fails
     */
    void doSomething(ResponseBody responseBody, int code, String message) throws IOException;
}
