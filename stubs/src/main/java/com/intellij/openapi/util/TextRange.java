// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.TextRange: a range of offsets in a text.
package com.intellij.openapi.util;

public class TextRange {
    private final int startOffset;
    private final int endOffset;

    /**
     * No range check here, while the platform's constructor rejects a negative start or a start
     * past the end.
     */
    public TextRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public static TextRange create(int startOffset, int endOffset) {
        return new TextRange(startOffset, endOffset);
    }

    public static TextRange from(int offset, int length) {
        return new TextRange(offset, offset + length);
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getLength() {
        return endOffset - startOffset;
    }

    public boolean intersectsStrict(int start, int end) {
        return Math.max(startOffset, start) < Math.min(endOffset, end);
    }

    public String substring(String text) {
        return text.substring(startOffset, endOffset);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextRange && ((TextRange) o).startOffset == startOffset && ((TextRange) o).endOffset == endOffset;
    }

    @Override
    public int hashCode() {
        return startOffset * 31 + endOffset;
    }

    @Override
    public String toString() {
        return "(" + startOffset + "," + endOffset + ")";
    }
}
