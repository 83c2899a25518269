/*
 * Holds one function string, set at construction and read back through its getter.
 */
package com.huawei.snap.code.editor;

import org.jetbrains.annotations.NotNull;

public class RecordFunction {
    private String function;

    public RecordFunction(@NotNull String functionAccept) {
        this.function = functionAccept;
    }

    public String getFunction() {
        return function;
    }
}
