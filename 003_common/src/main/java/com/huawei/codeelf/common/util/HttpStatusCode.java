/*
 * Names the HTTP status codes that callers tell apart and maps any integer status to one of them.
 */
package com.huawei.codeelf.common.util;

public enum HttpStatusCode {
    /**
     * http响应码
     */
    SUCCESS(200),
    MULTIPLE_CHOICES(300),
    ACCESS_DENIED(401),
    NOT_WHITELIST(403),
    LIMITED_REQUEST(429),

    OTHER_ERROR(999);

    private final int code;

    HttpStatusCode(int code) {
        this.code = code;
    }

    /**
     * Scans the constants in order; a code with no constant, such as 404 or 500, maps to
     * OTHER_ERROR.
     */
    public static HttpStatusCode valueOf(int code) {
        for (HttpStatusCode status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return OTHER_ERROR;
    }

    public int getCode() {
        return code;
    }
}
