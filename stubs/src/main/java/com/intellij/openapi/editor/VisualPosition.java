// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.VisualPosition: a visual line and column in an editor.
package com.intellij.openapi.editor;

public class VisualPosition {
    public final int line;
    public final int column;

    public VisualPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
