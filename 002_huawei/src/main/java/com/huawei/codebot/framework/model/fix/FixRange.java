package com.huawei.codebot.framework.model.fix;

/**
 * The text range a {@link FixAction} replaces, from (startLine, startColumn) to (endLine,
 * endColumn). A null end column means the end line is replaced up to its end. A range whose start
 * equals its end deletes nothing: its action inserts text.
 */
public class FixRange {
    /**
     * file the range lies in; null when the enclosing fix names the file
     */
    private String filePath;

    private int startLine;

    private int startColumn;

    private int endLine;

    private Integer endColumn;

    public FixRange(int startLine, int startColumn, int endLine, Integer endColumn) {
        this(null, startLine, startColumn, endLine, endColumn);
    }

    public FixRange(String filePath, int startLine, int startColumn, int endLine, Integer endColumn) {
        this.filePath = filePath;
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    /**
     * An insert range starts where it ends, so applying its action deletes nothing.
     *
     * @return true if start and end are the same position
     */
    public boolean isInsertRange() {
        return startLine == endLine && endColumn != null && startColumn == endColumn;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndLine() {
        return endLine;
    }

    public Integer getEndColumn() {
        return endColumn;
    }

    @Override
    public String toString() {
        return "FixRange{" + startLine + ":" + startColumn + "-" + endLine + ":" + endColumn + '}';
    }
}
