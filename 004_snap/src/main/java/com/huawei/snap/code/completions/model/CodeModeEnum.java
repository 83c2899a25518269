/*
 * Code generation modes, each carrying the lowercase string used as its type: multiline or
 * singleline.
 */
package com.huawei.snap.code.completions.model;

/**
 * 代码生成模式：多行（换行触发、手动触发）或单行（停顿触发）
 */
public enum CodeModeEnum {
    MULTI_LINES("multiline"),
    SINGLE_LINE("singleline");

    private final String type;

    CodeModeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
