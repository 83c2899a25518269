/*
 * Lists the keys read through EnvUtils.getProperty; each constant holds its property key string in
 * value.
 */
package com.huawei.fixbot.common.utils;

public enum EnvPropertiesKey {
    /**
     * 服务端版本
     */
    FIXBOT_SERVER_VERSION("fixbot.server.version"),

    /**
     * 埋点上报url
     */
    VSCODE_TRACE_POINT_URL("vscode.trace.point.url");

    public String value;

    EnvPropertiesKey(String value) {
        this.value = value;
    }
}
