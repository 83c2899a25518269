// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.HighlightInfo: one highlighted problem in a document.
package com.intellij.codeInsight.daemon.impl;

/**
 * Holds no severity or highlight type, unlike the platform's HighlightInfo, so callers cannot tell
 * errors from warnings.
 */
public class HighlightInfo {
    private final int startOffset;
    private final int endOffset;
    private final String description;

    public HighlightInfo(int startOffset, int endOffset, String description) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.description = description;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getDescription() {
        return description;
    }
}
