/*
 * An immutable snapshot of the caret's line: the document's line count, the zero-based line
 * number, the line's start and end offsets, and the text before and after the caret on that line.
 * create clamps the offset into the document, so it accepts any int.
 */
package com.huawei.snap.code.request;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * 请求时光标所在行的信息
 */
@Getter
public final class LineInfo {
    private final int lineCount;

    private final int lineNumber;

    private final int lineStartOffset;

    private final int lineEndOffset;

    private final String linePrefix;

    private final String lineSuffix;

    private LineInfo(int lineCount, int lineNumber, int lineStartOffset, int lineEndOffset, String linePrefix,
                     String lineSuffix) {
        this.lineCount = lineCount;
        this.lineNumber = lineNumber;
        this.lineStartOffset = lineStartOffset;
        this.lineEndOffset = lineEndOffset;
        this.linePrefix = linePrefix;
        this.lineSuffix = lineSuffix;
    }

    /**
     * 光标所在行的信息
     *
     * @param document 文档
     * @param offset 光标位置
     * @return 行信息
     */
    @NotNull
    public static LineInfo create(@NotNull Document document, int offset) {
        // Clamping keeps getLineNumber and both text ranges valid. An offset of -5 becomes 0, and
        // 120 in a 100-character document becomes 100, the end of the last line.
        int safeOffset = Math.max(0, Math.min(offset, document.getTextLength()));
        int line = document.getLineNumber(safeOffset);
        int start = document.getLineStartOffset(line);
        int end = document.getLineEndOffset(line);
        // The prefix and suffix split the line at the caret without its line break. For the line
        // "int x" with the caret after "int", the prefix is "int" and the suffix is " x".
        return new LineInfo(document.getLineCount(), line, start, end,
                document.getText(new TextRange(start, safeOffset)), document.getText(new TextRange(safeOffset, end)));
    }

    /**
     * 光标前是否只有空白
     */
    public boolean isBlankBeforeCaret() {
        // Also true for an empty prefix, for example when the caret is at column 0.
        return linePrefix.isBlank();
    }
}
