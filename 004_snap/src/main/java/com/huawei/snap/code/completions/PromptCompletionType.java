/*
 * Three completion kinds, stored as the type field of an InlayMessage.
 */
package com.huawei.snap.code.completions;

public enum PromptCompletionType {
    INLINE,
    AFTER_LINE_END,
    BLOCK
}
