/*
 * Pairs each acceptance outcome of generated code with the lowercase label reported as its type
 * and a numeric string event code from "1" to "7".
 */
package com.huawei.snap.dotting.model;

/**
 * 代码生成结果的采纳状态：type为上报的评价，code为事件码
 */
public enum CodeDottingStatusType {
    FULLY_ACCEPT("fully_accept", "1"),
    PARTIAL_ACCEPT("partial_accept", "2"),
    PARTIAL_ACCEPT_GENERATED("partial_accept_generated", "3"),
    /**
     * The reported type is "ignore_generating", and any lookup by constant name must use
     * INGNOR_GENERATING as written.
     */
    INGNOR_GENERATING("ignore_generating", "4"),
    INGNOR_GENERATED("ignore_generated", "5"),
    CANCEL_GENERATING("cancel_generating", "6"),
    CANCEL_GENERATED("cancel_generated", "7");

    private final String type;

    private final String code;

    CodeDottingStatusType(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
