// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.exception.SdkException: any failure of an SDK call.
package com.huaweicloud.sdk.core.exception;

/**
 * Unchecked SDK failure.
 */
public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(Exception cause) {
        super(cause);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
