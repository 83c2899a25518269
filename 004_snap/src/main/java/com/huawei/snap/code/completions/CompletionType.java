/*
 * Enumerates the two completion kinds, FUNCTION and API.
 */
package com.huawei.snap.code.completions;

/**
 * 补全类型
 */
public enum CompletionType {
    FUNCTION,
    API
}
