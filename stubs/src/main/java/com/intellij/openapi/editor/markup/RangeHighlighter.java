// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.RangeHighlighter: a highlighted range of an editor.
package com.intellij.openapi.editor.markup;

public class RangeHighlighter {
    /**
     * Offsets stay fixed and do not follow document edits, unlike the platform's highlighters.
     */
    private final int startOffset;
    private final int endOffset;
    private final TextAttributes attributes;
    private final int layer;

    RangeHighlighter(int startOffset, int endOffset, TextAttributes attributes) {
        this(startOffset, endOffset, attributes, 0);
    }

    RangeHighlighter(int startOffset, int endOffset, TextAttributes attributes, int layer) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.attributes = attributes;
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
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
