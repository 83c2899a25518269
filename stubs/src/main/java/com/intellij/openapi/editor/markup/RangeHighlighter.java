// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.RangeHighlighter: a highlighted range of an editor.
package com.intellij.openapi.editor.markup;

public class RangeHighlighter {
    private final int startOffset;
    private final int endOffset;
    private final TextAttributes attributes;

    RangeHighlighter(int startOffset, int endOffset, TextAttributes attributes) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.attributes = attributes;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public TextAttributes getTextAttributes() {
        return attributes;
    }
}
