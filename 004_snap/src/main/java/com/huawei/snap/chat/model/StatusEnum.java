/*
 * User decisions on a tool call, each with the lowercase string sent for it.
 */
package com.huawei.snap.chat.model;

/**
 * 工具调用的用户处理状态
 */
public enum StatusEnum {
    APPROVE("approve"),
    REJECT("reject");

    private final String status;

    StatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
