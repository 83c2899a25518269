/*
 * Holds one inlay's content: its kind, its lines and where in the editor it goes, plus a mid-line
 * check flag read through its own getter.
 */
package com.huawei.snap.code.completions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 默认的inlay内容
 */
public class DefaultSpiritEditorInlay implements SpiritEditorInlay {
    private final PromptCompletionType type;

    private final int index;

    private final List<String> lines;

    private final int offsetDelta;

    private final boolean checkMidLine;

    /**
     * @param type         inlay类型
     * @param index        消息相对光标的位置
     * @param lines        内容行
     * @param offsetDelta  在index之外的偏移
     * @param checkMidLine 光标在行中时是否检查（主动触发）
     */
    public DefaultSpiritEditorInlay(@NotNull PromptCompletionType type, int index, @NotNull List<String> lines,
                                    int offsetDelta, boolean checkMidLine) {
        this.type = type;
        this.index = index;
        // The list is stored as given, not copied, and getLines returns that same list.
        this.lines = lines;
        this.offsetDelta = offsetDelta;
        this.checkMidLine = checkMidLine;
    }

    @NotNull
    @Override
    public PromptCompletionType getType() {
        return type;
    }

    @NotNull
    @Override
    public List<String> getLines() {
        return lines;
    }

    @Override
    public int getEditorOffset() {
        // The offset is the sum of the two parts, so index 10 with offsetDelta 2 gives 12.
        return index + offsetDelta;
    }

    public boolean isCheckMidLine() {
        return checkMidLine;
    }
}
