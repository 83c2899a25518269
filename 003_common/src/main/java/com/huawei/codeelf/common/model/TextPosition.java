package com.huawei.codeelf.common.model;

import com.intellij.openapi.vfs.VirtualFile;

import lombok.Getter;

/**
 * Where a piece of text lies in a file: zero-based document lines, visual columns and character
 * offsets of the selection.
 */
@Getter
public class TextPosition {
    /** Path of the file on disk. */
    private final String filePath;

    /** URL of the file, e.g. file:///p/A.java. */
    private final String filePathUrl;

    private final int startLine;

    private final int startColumn;

    private final int endLine;

    private final int endColumn;

    private final int selectionStart;

    private final int selectionEnd;

    public TextPosition(VirtualFile file, int startLine, int startColumn, int endLine, int endColumn,
            int selectionStart, int selectionEnd) {
        this.filePath = file.getPath();
        this.filePathUrl = file.getUrl();
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    /**
     * A whole file: no selection, lines and offsets are 0.
     *
     * @param filePath path of the file on disk
     */
    public TextPosition(String filePath) {
        this(filePath, 0, 0, 0, 0, 0, 0);
    }

    private TextPosition(String filePath, int startLine, int startColumn, int endLine, int endColumn,
            int selectionStart, int selectionEnd) {
        this.filePath = filePath;
        this.filePathUrl = "file://" + filePath;
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    /**
     * Zero-based document line to the one-based line shown to users.
     *
     * @param zeroBased zero-based line
     * @return one-based line
     */
    public static int transformToOneBasedCoordinateSystem(int zeroBased) {
        return zeroBased + 1;
    }
}
