// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.FoldRegion: a folded range of an editor.
package com.intellij.openapi.editor;

public class FoldRegion {
    /**
     * Fixed here; the platform's fold region is a range marker whose offsets move with document
     * edits.
     */
    private final int startOffset;
    private final int endOffset;
    private final String placeholderText;
    private volatile boolean expanded = true;

    public FoldRegion(int startOffset, int endOffset, String placeholderText) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.placeholderText = placeholderText;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getPlaceholderText() {
        return placeholderText;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
