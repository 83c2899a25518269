// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.LogicalPosition: a line and column in an editor.
package com.intellij.openapi.editor;

public class LogicalPosition implements Comparable<LogicalPosition> {
    public final int line;
    public final int column;

    /**
     * Negative values are accepted here; the platform's constructor throws
     * IllegalArgumentException for them.
     */
    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    @Override
    public int compareTo(LogicalPosition other) {
        return line != other.line ? Integer.compare(line, other.line) : Integer.compare(column, other.column);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogicalPosition && ((LogicalPosition) o).line == line && ((LogicalPosition) o).column == column;
    }

    @Override
    public int hashCode() {
        return line * 31 + column;
    }

    @Override
    public String toString() {
        return "LogicalPosition: (" + line + ", " + column + ")";
    }
}
