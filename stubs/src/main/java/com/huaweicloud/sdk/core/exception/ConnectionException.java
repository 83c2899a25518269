// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.exception.ConnectionException: the request could not
// be sent or its answer not read.
package com.huaweicloud.sdk.core.exception;

/**
 * Transport failure.
 */
public class ConnectionException extends SdkException {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
