/*
 * Names result codes by their string values and groups further codes into lists that callers use
 * to classify a response.
 */
package com.huawei.codeelf.common.util;

import java.util.List;

public enum ErrorCode {
    SUCCESS("0"),
    SENSITIVE("1"),
    TIMEOUT("3"),
    EXPIRED_TOKEN("DEV.00000003"),
    INVALID_TOKEN("DEV.00000002"),
    ENGINE_SENSITIVE_WORD("TM.00001008"),
    CHAT_AGENT_SENSITIVE_WORD("ChatAgent.00001101");

    /**
     * These codes have no enum constant, so callers test membership on the raw string, for example
     * with contains.
     */
    public static final List<String> WHITE_LIST_ERROR_CODE = List.of(
            "TM.00001005", "TM.00001021", "TM.00020025", "TM.00020007");

    public static final List<String> TOKEN_INVALID_ERROR_CODE = List.of(
            "DEV.00000001", "DEV.00000002", "DEV.00000003");

    private final String code;

    ErrorCode(String code) {
        this.code = code;
    }

    /**
     * True only for 1, TM.00001008 and ChatAgent.00001101; null gives false because equals is
     * called on each constant's code.
     */
    public static boolean isSensitive(String errorCode) {
        return SENSITIVE.getCode().equals(errorCode) || ENGINE_SENSITIVE_WORD.getCode().equals(errorCode)
                || CHAT_AGENT_SENSITIVE_WORD.getCode().equals(errorCode);
    }

    public String getCode() {
        return code;
    }
}
