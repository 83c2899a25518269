/*
 * Error codes sent to the widget, each a code string with a message; the only one reports a
 * missing extension plug-in with code 404.
 */
package com.huawei.snap.chat.model;

/**
 * 发往小组件的错误码
 */
public enum WidgetMessageCodeEnum {
    EXTENSION_PLUGIN_NOT_FOUND("404", "The extension plug-in is not installed");

    private final String code;

    private final String message;

    WidgetMessageCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
