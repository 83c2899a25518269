/*
 * Lists how a request ended, each with the lowercase string that getValue returns for reporting.
 */
package com.huawei.snap.dotting.model;

/**
 * 请求结束状态
 */
public enum RequestStatusType {
    SUCCESS("success"),
    CANCEL("cancel"),
    TIMEOUT("timeout"),
    EXCEPTION("exception"),
    IGNORE_GENERATED("ignore_generated");

    private final String value;

    RequestStatusType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
