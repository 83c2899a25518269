// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.exception.HostUnreachableException: the host could not
// be resolved or connected to.
package com.huaweicloud.sdk.core.exception;

/**
 * Host not reachable.
 */
public class HostUnreachableException extends ConnectionException {
    public HostUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }
}
