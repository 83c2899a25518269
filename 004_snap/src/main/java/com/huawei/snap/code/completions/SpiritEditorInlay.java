/*
 * Describes one piece of completion text to show in the editor: its inlay type, its lines and its
 * offset from the caret.
 */
package com.huawei.snap.code.completions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 一段要在编辑器中以inlay展示的补全内容
 */
public interface SpiritEditorInlay {
    @NotNull
    PromptCompletionType getType();

    @NotNull
    List<String> getLines();

    /**
     * 相对光标的偏移
     */
    int getEditorOffset();
}
